package app.melleVio.di

import app.media3.NetworkUnavailableError
import effects.remote.StorageChecker

/**
 * Every check throws, so callers always see the network as unavailable.
 */
class NoNetworkInterceptor : StorageChecker {
    @Throws(NetworkUnavailableError::class)
    override fun checkStorage(): Nothing {
        // always throws, the network is treated as unavailable
        throw NetworkUnavailableError
    }
}
