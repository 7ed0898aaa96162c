/*
 * Builds the Retrofit TallarelApi on first access. It wraps an OkHttp client in Retrofit with the
 * configured base URL and Moshi conversion. That client uses the network availability interceptor
 * and 10-second connect, read and write timeouts.
 */
package tallarel

import app.garnerex.TallarelApiConfig
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class TallarelClient(
    private val networkAvailabilityInterceptor: Interceptor,
    private val tallarelApiConfig: TallarelApiConfig
) {

    /**
     * NONE skips synchronization; this api and the Retrofit it reads are each built on first use
     * and then reused.
     */
    val tallarelApi: TallarelApi by lazy(LazyThreadSafetyMode.NONE) {
        retrofit.create(TallarelApi::class.java)
    }

    private fun createClientBuilder(): OkHttpClient.Builder = OkHttpClient().newBuilder()
        .addInterceptor(networkAvailabilityInterceptor)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)

    private fun buildRetrofit(): Retrofit {
        return Retrofit.Builder()
            .client(createClientBuilder().build())
            .baseUrl(tallarelApiConfig.baseUrl)
            .addConverterFactory(MoshiConverterFactory.create())
            .build()
    }

    private val retrofit: Retrofit by lazy(LazyThreadSafetyMode.NONE) {
        buildRetrofit()
    }
}
