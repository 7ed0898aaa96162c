package app.android

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.webkit.URLUtil
import androidx.core.net.toFile

/**
 * Return the path of a Uri, based on the scheme of the uri
 */
fun /* app.android. */Uri.getFilePath(context: Context): String? {
    // Uri.EMPTY and Uris without a scheme give null.
    if (this == Uri.EMPTY) return null
    val scheme = scheme ?: return null
    try {
        return when (scheme) {
            // File Uris resolve directly, without a content resolver query.
            ContentResolver.SCHEME_FILE -> toFile().absolutePath
            ContentResolver.SCHEME_CONTENT -> {
                // Reads the DATA column of the first row; no cursor or no rows gives null.
                return context.contentResolver.query(this, arrayOf(MediaStore.Images.Media.DATA),
                        null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val columnIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                        cursor.getString(columnIdx)
                    } else null
                }
            }
            else -> null
        }
    } catch (ex: SecurityException) {
        // Missing read permission gives null instead of propagating the exception.
        Log.e("getFilePath", "Permissions error", ex)
        return null
    }
}

/**
 * Get URI Name
 */
fun /* app.android. */Uri.getDisplayName(context: Context): String? {
    // File Uris give the file name without extension; content Uris give the TITLE column.
    return when (scheme) {
        ContentResolver.SCHEME_FILE -> toFile().nameWithoutExtension
        ContentResolver.SCHEME_CONTENT -> {
            return context.contentResolver.query(this, arrayOf(
                MediaStore.MediaColumns.TITLE), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        cursor.getString(0)
                    } else null
                }
        }
        else -> null
    }
}

/**
 * Checks if Uri is `content://` url
 */
fun /* app.android. */Uri.isContentUrl() = URLUtil.isContentUrl(toString())

/**
 * Checks if Uri is `file://` url
 */
fun /* app.android. */Uri.isFileUrl() = URLUtil.isFileUrl(toString())

/**
 * Checks if Uri is a network url
 */
fun /* app.android. */Uri.isNetworkUrl() = URLUtil.isNetworkUrl(toString())

/**
 * Checks if Uri is not [Uri.EMPTY] nor null
 */
fun /* app.android. */Uri?.isValid() = this != null && this != Uri.EMPTY

/**
 * Checks if Uri is [Uri.EMPTY] or null
 */
fun /* app.android. */Uri?.isEmptyOrNull() = this == null || this == Uri.EMPTY
