package tallarel

import com.fenriro.sdk.garnerex.tallarel.GetPlayMusicRequestParams
import com.fenriro.sdk.garnerex.tallarel.GetPlayMusicResponse
import com.fenriro.sdk.garnerex.tallarel.RequestTrackRequestParams
import com.fenriro.sdk.garnerex.tallarel.RequestTrackResponse
import com.fenriro.sdk.garnerex.tallarel.TrackStatusRequestParams
import com.fenriro.sdk.garnerex.tallarel.TrackStatusResponse
import kt.a_2
import kt.f_2
import kt.o_2
import kt.w_2
import kt.y_2
import zq.e0_2

/**
 * Every call suspends, so callers must run inside a coroutine.
 */
interface TallarelApi {

    @o_2("TrackStatus")
    suspend fun getTrackStatus(
        @a_2 requestParams: TrackStatusRequestParams
    ): TrackStatusResponse

    @o_2("RequestTrack")
    suspend fun requestTrack(
        @a_2 requestParams: RequestTrackRequestParams
    ): RequestTrackResponse

    @o_2("GetPlayMusic")
    suspend fun getPlayMusic(
        @a_2 requestParams: GetPlayMusicRequestParams
    ): GetPlayMusicResponse

    /**
     * Has no fixed path; the caller passes the whole file address.
     */
    @w_2
    @f_2
    suspend fun downloadFile(@y_2 fileUrl: String): e0_2
}
