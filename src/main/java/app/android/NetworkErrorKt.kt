/*
 * Treats SSL, unknown-host, connect and network-unavailable exceptions, including their
 * subclasses, as connection failures; anything else is not.
 */
package app.android

import app.net.legacy.NetworkUnavailableException
import java.net.ConnectException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

fun Exception.isConnectionFailure(): Boolean {
    return when (this) {
        is SSLException, is UnknownHostException, is ConnectException, is NetworkUnavailableException -> true
        else -> false
    }
}
