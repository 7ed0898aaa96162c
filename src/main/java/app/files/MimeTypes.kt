package app.files

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap

/**
 * The content resolver's type for the uri, or the type its file extension names.
 */
fun Uri.mimeTypeOf(context: Context): String? =
    context.contentResolver.getType(this)
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(toString()))
