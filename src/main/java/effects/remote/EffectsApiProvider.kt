/*
 * Builds the EffectsApi client once, on first access of effectsApi. An OkHttp client gets the
 * given interceptor, the timeouts and, when enabled, body logging. Retrofit then wraps it with a
 * Moshi converter.
 */
package effects.remote

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class EffectsApiProvider(
    private val networkAvailabilityInterceptor: Interceptor,
    private val isLoggingEnabled: Boolean = false,
    private val connectTimeout: Long = 30,
    private val readTimeout: Long = 30,
    private val writeTimeout: Long = 30
) {
    /**
     * Built only when isLoggingEnabled is true, because createClientBuilder is its only reader.
     */
    private val loggingInterceptor by lazy(LazyThreadSafetyMode.NONE) {
        HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
        }
    }

    private fun createRetrofit(): Retrofit {
        return Retrofit.Builder()
            .client(createClientBuilder().build())
            .baseUrl("http://localhost/")
            .addConverterFactory(MoshiConverterFactory.create())
            .build()
    }

    val effectsApi by lazy {
        createRetrofit().create(EffectsApi::class.java)
    }

    private fun createClientBuilder(): OkHttpClient.Builder {
        val builder = OkHttpClient().newBuilder()
            .addInterceptor(networkAvailabilityInterceptor)
            .connectTimeout(connectTimeout, TimeUnit.SECONDS)
            .readTimeout(readTimeout, TimeUnit.SECONDS)
            .writeTimeout(writeTimeout, TimeUnit.SECONDS)

        if (isLoggingEnabled) {
            builder.addInterceptor(loggingInterceptor)
        }
        return builder
    }
}
