package app.giphy

import okhttp3.Interceptor as w_2
import okhttp3.Request as b0_2
import okhttp3.Response as d0_2

/**
 * Adds apiKey as the api_key parameter of each request URL and leaves the rest of the request as
 * it was.
 */
internal class ApiKeyInterceptor(private val apiKey: String) : w_2 {
    override fun intercept(chain: w_2.Chain): d0_2 {
        val request: b0_2 = chain.request()
        val url = request.url
                .newBuilder()
                .addQueryParameter("api_key", apiKey)
                .build()

        val newRequest: b0_2 = request.newBuilder()
                .url(url)
                .build()

        return chain.proceed(newRequest)
    }
}
