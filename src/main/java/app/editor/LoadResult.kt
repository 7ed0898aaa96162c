/*
 * Load states: empty, idle, loading, or success carrying the resulting Uri.
 */
package app.editor

import android.net.Uri

sealed class LoadResult {
    object Empty : LoadResult()
    object Idle : LoadResult()
    object Loading : LoadResult()
    data class Success(val uri: Uri) : LoadResult()
}
