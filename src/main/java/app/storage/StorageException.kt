package app.storage

import java.io.IOException

/**
 * Storage is not usable for the requested operation.
 */
open class StorageException(message: String? = null) : IOException(message)
