package com.fenriro.sdk.ve.media

import android.content.Context
import android.net.Uri
import android.util.Log
import app.android.openReadDescriptor

/**
 * Paths the native FFmpeg readers open: a plain file path as it is, a content URI as the path of a
 * read descriptor the process keeps open for the reader.
 */
internal object FFmpegHelper {

    fun getSafPathForRead(context: Context, uri: Uri): String? = when (uri.scheme) {
        null, "file" -> uri.path
        "content" -> context.openReadDescriptor(uri)?.let { "/proc/self/fd/${it.detachFd()}" }
        else -> {
            Log.w("FFmpegHelper", "Cannot read $uri")
            null
        }
    }
}
