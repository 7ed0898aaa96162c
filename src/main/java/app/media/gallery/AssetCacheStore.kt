/*
 * Holds an asset manager together with a cache directory file.
 */
package app.media.gallery

import android.content.res.AssetManager
import java.io.File

class AssetCacheStore(
    private val assetManager: AssetManager,
    private val cacheStorage: File
) {

    companion object
}
