/*
 * Reports as a StateFlow, through observePlaying, whether any network has working internet access.
 * start registers a callback for networks with the internet capability. Each available network is
 * probed with a TCP connect to the configured host and port over a socket bound to that network,
 * and only networks that answer are counted. The state stays true while at least one counted
 * network remains. stop unregisters the callback.
 */
package app.garnerex

import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import java.io.IOException
import java.net.InetSocketAddress
import javax.net.SocketFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal class InternetConnectionManager(
    private val context: Context,
    private val tallarelApiConfig: TallarelApiConfig
) : PlaybackControl {
    /**
     * If this is null, start and stop do nothing.
     */
    private val connectivityManager: ConnectivityManager? = 
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private val activeNetworks: MutableSet<Network> = hashSetOf()
    /**
     * These are networks whose probe is still running. Both sets are guarded by the lock on
     * activeNetworks, because callbacks and probe coroutines run on different threads.
     */
    private val probingNetworks: MutableSet<Network> = hashSetOf()
    private var networkCallback: NetworkCallback? = null
    private val connectionState = MutableStateFlow(false)

    override fun start() {
        Log.d(TAG, "startListenConnectionChanges()")

        networkCallback = createNetworkCallback()
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        networkCallback?.let { connectivityManager?.registerNetworkCallback(request, it) }
    }

    override fun stop() {
        Log.d(TAG, "stopListenConnectionChanges()")

        networkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) }
        networkCallback = null
    }

    override fun observePlaying(): StateFlow<Boolean> = connectionState

    private fun updateConnectionState() {
        Log.d(TAG, "checkValidNetworks(); connections = ${activeNetworks.size}")

        // For example, if networks A and B both pass the probe, the state is true. Losing A leaves
        // it true, and losing B then makes it false.
        connectionState.value = activeNetworks.size > 0
    }

    private fun createNetworkCallback(): NetworkCallback = object : NetworkCallback() {
        override fun onAvailable(network: Network) {
            val networkCapabilities = connectivityManager?.getNetworkCapabilities(network)
            if (networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) {
                synchronized(activeNetworks) { probingNetworks += network }
                CoroutineScope(Dispatchers.IO).launch {
                    val reachable = InternetChecker.hasInternetAccess(network.socketFactory, tallarelApiConfig)
                    synchronized(activeNetworks) {
                        // If onLost arrived while the probe was running, the network is no longer
                        // in probingNetworks. A late success therefore doesn't re-add a lost
                        // network.
                        if (probingNetworks.remove(network) && reachable) {
                            activeNetworks += network
                            updateConnectionState()
                        }
                    }
                }
            }
        }

        override fun onLost(network: Network) {
            synchronized(activeNetworks) {
                probingNetworks -= network
                activeNetworks -= network
                updateConnectionState()
            }
        }
    }

    object InternetChecker {
        fun hasInternetAccess(socketFactory: SocketFactory, config: TallarelApiConfig): Boolean {
            // Timeout in milliseconds for the connectivity probe
            val connectionTimeout = 1500

            return try {
                // A socket from the network's factory is bound to that network, so the probe tests
                // that network and not the default one. The socket is closed whether connect
                // succeeds or throws.
                socketFactory.createSocket()?.let {
                    try {
                        it.connect(
                            /*endpoint =*/ InetSocketAddress(config.connectionProbeHost, config.connectionProbePort),
                            /*timeout =*/ connectionTimeout
                        )
                    } finally {
                        it.close()
                    }
                } ?: throw IOException("Socket is null")
                true
            } catch (e: IOException) {
                // A timeout, a refused connection or an unresolved host all surface here as
                // IOException and count as no access.
                Log.e(TAG, "No internet connection", e)
                false
            }
        }
    }

    private companion object {
        private const val TAG = "ConnectionManager"
    }
}
