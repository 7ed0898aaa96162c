/*
 * Retrofit calls that take full URLs: one streams a raw effect archive, and the other parses the
 * effects list response.
 */
package effects.remote

import com.fenriro.sdk.alvevo.data.source.model.RemoteEffectsResponse
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface EffectsApi {

    @Streaming
    @GET
    suspend fun downloadEffect(@Url url: String): ResponseBody

    @GET
    suspend fun fetchEffectsResponse(@Url url: String) : RemoteEffectsResponse
}
