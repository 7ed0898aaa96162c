package app.resources

import android.content.res.AssetManager
import android.util.Log
import java.io.IOException

/**
 * Returns true if the asset [path] lists at least one entry, false otherwise or on error.
 */
fun /* app.resources. */AssetManager.hasEntries(path: String): Boolean = try {
    listsEntries(path)
} catch (e: IOException) {
    // Errors are logged, not rethrown, so callers only ever see false.
    Log.w("ArResourceManager", e)
    false
}

/**
 * A null result from list() counts the same as an empty listing.
 */
@Throws(IOException::class)
private fun AssetManager.listsEntries(path: String) = this.list(path)?.isEmpty() == false
