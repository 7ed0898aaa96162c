/*
 * Treats contentUri as available if a stream can be opened and closed; any exception returns
 * false, and a null stream still counts as available.
 */
package app.media

import android.content.Context
import android.util.Log

fun VideoDetails.isUriAvailable(context: Context): Boolean {
    return try {
        context.contentResolver.openInputStream(contentUri)?.use { }
        true
    } catch (e: Exception) {
        Log.w("VideoDetails", "Uri is not available: $contentUri")
        false
    }
}
