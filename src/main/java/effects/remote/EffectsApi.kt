package effects.remote

import com.fenriro.sdk.alvevo.data.source.model.RemoteEffectsResponse
import kt.GET
import kt.Streaming
import kt.Url
import zq.ResponseBody

/**
 * Each call receives its complete address through the url argument.
 */
interface EffectsApi {

    @Streaming
    @GET
    suspend fun downloadEffect(@Url url: String): ResponseBody

    @GET
    suspend fun fetchEffectsResponse(@Url url: String) : RemoteEffectsResponse
}
