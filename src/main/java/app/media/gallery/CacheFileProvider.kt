/*
 * Supplies a cache file; reading it may throw FileStoreException or IOException.
 */
package app.media.gallery

import java.io.File
import java.io.IOException

interface CacheFileProvider {

    @get:Throws(FileStoreException::class, IOException::class)
    val file: File
}
