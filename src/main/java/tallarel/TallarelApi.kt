/*
 * Declares the Retrofit service for track generation. Three POST endpoints send a converted
 * request body and return a decoded response. A streaming GET downloads a file from a given URL.
 * All are suspend functions, so they run inside a coroutine.
 */
package tallarel

import com.fenriro.sdk.garnerex.tallarel.GetPlayMusicRequestParams
import com.fenriro.sdk.garnerex.tallarel.GetPlayMusicResponse
import com.fenriro.sdk.garnerex.tallarel.RequestTrackRequestParams
import com.fenriro.sdk.garnerex.tallarel.RequestTrackResponse
import com.fenriro.sdk.garnerex.tallarel.TrackStatusRequestParams
import com.fenriro.sdk.garnerex.tallarel.TrackStatusResponse
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

interface TallarelApi {

    @POST("TrackStatus")
    suspend fun getTrackStatus(
        @Body requestParams: TrackStatusRequestParams
    ): TrackStatusResponse

    @POST("RequestTrack")
    suspend fun requestTrack(
        @Body requestParams: RequestTrackRequestParams
    ): RequestTrackResponse

    @POST("GetPlayMusic")
    suspend fun getPlayMusic(
        @Body requestParams: GetPlayMusicRequestParams
    ): GetPlayMusicResponse

    @Streaming
    @GET
    suspend fun downloadFile(@Url fileUrl: String): ResponseBody
}
