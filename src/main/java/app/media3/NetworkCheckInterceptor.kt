/*
 * OkHttp interceptor that checks connectivity before letting a request continue. On API 23 and
 * later it reads the active network's capabilities; on older versions it uses the deprecated
 * NetworkInfo. Whenever no connection is found, it calls checkStorage on the provider, and the
 * request proceeds only if that call returns.
 */
package app.media3

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import effects.remote.StorageChecker
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class NetworkCheckInterceptor(
    private val connectivityManager: ConnectivityManager,
    private val exceptionProvider: StorageChecker
) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val isConnected =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Both lookups fall back to checkStorage when the platform returns null.
                val network = connectivityManager.activeNetwork ?: run {
                    exceptionProvider.checkStorage()
                }

                val nc = connectivityManager.getNetworkCapabilities(network)
                    ?: run {
                        exceptionProvider.checkStorage()
                    }

                // Counts as connected if any one of these four transports is present.
                nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                        nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
            } else {
                @Suppress("DEPRECATION")
                connectivityManager.activeNetworkInfo?.isConnected == true
            }

        // When checkStorage returns normally, the request is still sent.
        if (!isConnected) {
            exceptionProvider.checkStorage()
        }
        val request: Request = chain.request()
        return chain.proceed(request)
    }
}
