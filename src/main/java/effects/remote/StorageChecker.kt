package effects.remote

import app.media3.MediaException
import app.storage.StorageException

fun interface StorageChecker {
    /**
     * Never returns, so callers learn of failure only through these exceptions.
     */
    @Throws(MediaException::class, StorageException::class)
    fun checkStorage() : Nothing
}
