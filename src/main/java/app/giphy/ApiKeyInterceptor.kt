package app.giphy

import zq.b0_2
import zq.d0_2
import zq.w_2

/**
 * Adds apiKey as the api_key parameter of each request URL and leaves the rest of the request as
 * it was.
 */
internal class ApiKeyInterceptor(private val apiKey: String) : w_2 {
    override fun a(chain: w_2.a_2): d0_2 {
        val request: b0_2 = chain.c()
        val url = request.j()
                .k()
                .b("api_key", apiKey)
                .c()

        val newRequest: b0_2 = request.h()
                .i(url)
                .a()

        return chain.a(newRequest)
    }
}
