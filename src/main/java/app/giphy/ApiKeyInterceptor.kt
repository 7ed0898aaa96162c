/*
 * Adds the configured API key as an api_key query parameter to every outgoing request URL before
 * passing the request on.
 */
package app.giphy

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

internal class ApiKeyInterceptor(private val apiKey: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        // addQueryParameter appends, so a URL that already has api_key ends up with two.
        val url = request.url
                .newBuilder()
                .addQueryParameter("api_key", apiKey)
                .build()

        val newRequest: Request = request.newBuilder()
                .url(url)
                .build()

        return chain.proceed(newRequest)
    }
}
