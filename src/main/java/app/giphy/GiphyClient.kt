/*
 * Builds the Retrofit service for the sticker API on first use. Each request passes through the
 * network-availability check, then gets the API key added, and is then logged at BASIC level.
 * Because logging runs after the key is added, the logged URLs contain the key, so it is masked.
 */
package app.giphy

import android.util.Log
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.Retrofit
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient

class GiphyClient(
        private val networkAvailabilityInterceptor: Interceptor,
        private val stickerKeyProvider: EditorConfigValue,
) {

    /**
     * Both this and retrofit use the default synchronized lazy, so the unsynchronized interceptor
     * lazies are first touched inside that lock.
     */
    internal val giphyStickerApi: GiphyStickerApi by lazy {
        retrofit.create(GiphyStickerApi::class.java)
    }

    private val retrofit by lazy {
        createRetrofit()
    }
    private val apiKeyInterceptor by lazy(LazyThreadSafetyMode.NONE) {
        ApiKeyInterceptor(stickerKeyProvider.configValue)
    }
    private val loggingInterceptor by lazy(LazyThreadSafetyMode.NONE) {
        // The api key travels as a query parameter, so it is masked before logging
        HttpLoggingInterceptor { message -> Log.d("Giphy", message.replace(Regex("api_key=[^&\\s]*"), "api_key=***")) }
            .setLevel(HttpLoggingInterceptor.Level.BASIC)
    }
    /**
     * A getter, so every access builds a fresh OkHttpClient builder with 60 s connect, read and
     * write timeouts.
     */
    private val clientBuilder
        get() = OkHttpClient()
            .newBuilder()
            .addInterceptor(networkAvailabilityInterceptor)
            .addInterceptor(apiKeyInterceptor)
            .addInterceptor(loggingInterceptor)
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)

    private fun createRetrofit(): Retrofit = Retrofit.Builder()
        .client(clientBuilder.build())
        .baseUrl(stickerKeyProvider.apiUrl)
        .addConverterFactory(MoshiConverterFactory.create())
        .build()

    companion object {
    }
}
