package tallarel

import it.u_2
import java.util.concurrent.TimeUnit
import zq.w_2
import zq.z_2

class TallarelClient(private val networkAvailabilityInterceptor: w_2) {

    /**
     * Built on first access without locking, so concurrent first access is not guarded.
     */
    val tallarelApi: TallarelApi by lazy(LazyThreadSafetyMode.NONE) {
        retrofit.b(TallarelApi::class.java)
    }

    /**
     * Three separate 10-second timeouts.
     */
    private fun createClientBuilder(): z_2.a_2 = z_2().G()
        .a(networkAvailabilityInterceptor)
        .c(10, TimeUnit.SECONDS)
        .H(10, TimeUnit.SECONDS)
        .I(10, TimeUnit.SECONDS)

    private fun buildRetrofit(): u_2 {
        return u_2.b_2()
            .f(createClientBuilder().b())
            .b("https://api-b2b.tallarel.com/v2/")
            .a(jt.a_2.f())
            .d()
    }

    private val retrofit: u_2 by lazy(LazyThreadSafetyMode.NONE) {
        buildRetrofit()
    }
}
