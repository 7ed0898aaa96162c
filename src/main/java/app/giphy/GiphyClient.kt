package app.giphy

import android.util.Log
import it.u_2
import java.util.concurrent.TimeUnit
import zq.w_2
import zq.z_2

class GiphyClient(
        private val networkAvailabilityInterceptor: w_2,
        private val stickerKeyProvider: EditorConfigValue,
) {

    val giphyStickerApi: GiphyStickerApi by lazy {
        retrofit.b(GiphyStickerApi::class.java)
    }

    private val retrofit by lazy {
        createRetrofit()
    }
    /**
     * These are read only from createRetrofit, which runs inside retrofit's synchronized lazy, so
     * they need no locking of their own.
     */
    private val apiKeyInterceptor by lazy(LazyThreadSafetyMode.NONE) {
        // configValue is read once, so later changes to it are not seen.
        ApiKeyInterceptor(stickerKeyProvider.configValue)
    }
    private val loggingInterceptor by lazy(LazyThreadSafetyMode.NONE) {
        // The api key travels as a query parameter, so it is masked before logging
        mr.a_2 { message -> Log.d("Giphy", message.replace(Regex("api_key=[^&\\s]*"), "api_key=***")) }
            .e(mr.a_2.a_3.BASIC)
    }
    /**
     * Every read of this getter builds a new builder.
     */
    private val clientBuilder
        get() = z_2()
            .G()
            .a(networkAvailabilityInterceptor)
            .a(apiKeyInterceptor)
            .a(loggingInterceptor)
            .c(60, TimeUnit.SECONDS)
            .H(60, TimeUnit.SECONDS)
            .I(60, TimeUnit.SECONDS)

    private fun createRetrofit(): u_2 = u_2.b_2()
        .f(clientBuilder.b())
        .b("https://api.giphy.com/v1/stickers/")
        .a(jt.a_2.f())
        .d()

    companion object {
    }
}
