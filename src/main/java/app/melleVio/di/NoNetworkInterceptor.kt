package app.melleVio.di

import app.net.legacy.NetworkUnavailableException
import effects.remote.StorageChecker

/**
 * Every check throws, so callers always see the network as unavailable.
 */
class NoNetworkInterceptor : StorageChecker {
    @Throws(NetworkUnavailableException::class)
    override fun checkStorage(): Nothing {
        // always throws, the network is treated as unavailable
        throw NetworkUnavailableException()
    }
}
