package app.android

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.system.ErrnoException
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.io.writeBytes as writeFileBytes

// maps non-standard mime types to their standard form
private val MIME_ALIASES: Map<String, String> = mapOf(
    "image/jpg" to "image/jpeg"
)

/**
 * Only listed aliases change, e.g. image/jpg becomes image/jpeg; others pass through.
 */
private fun String.normalizeMimeType(): String {
    return this.let { MIME_ALIASES[it] ?: it }
}

fun getExtensionForMimeType(mimeType: String): String {
    // Unknown types give an empty string, never null.
    return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: ""
}

/**
 * Gets the mime type of an Uri: from the content resolver for content Uris,
 * otherwise from the extension at the end of the Uri
 * @return content mime type or null if not revealed
 */
fun /* app.android. */Uri.getMimeType(context: Context): String? {
    // Content Uris ask the resolver; all others use the text after the last dot.
    return when ("content" == scheme) {
        true -> context.contentResolver.getType(this)?.normalizeMimeType()
        false -> {
            // Without a dot the whole Uri string is looked up, usually giving null; results here
            // are not alias-normalized.
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                toString().substringAfterLast(".").lowercase(Locale.ROOT)
            )
        }
    }
}

fun /* app.android. */Uri.getMimeTypeByMeta(context: Context): String? {
    return try {
        // setDataSource throws for unreadable or unsupported sources; those failures give null.
        val metaRetriever = MediaMetadataRetriever()
        try {
            metaRetriever.setDataSource(context, this@getMimeTypeByMeta)
            metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
        } finally {
            metaRetriever.release()
        }
    } catch (ex: IllegalArgumentException) {
        Log.w("CoreFileExt", "getMimeTypeByMetadataRetriever: ", ex)
        null
    } catch (ex: RuntimeException) {
        Log.w("CoreFileExt", "getMimeTypeByMetadataRetriever: ", ex)
        null
    }
}

/**
 * Overwrites the file; returns it on success, or null after logging a write failure.
 */
fun File.writeBytes(byteArray: ByteArray): File? {
    return try {
        writeFileBytes(byteArray)
        this
    } catch (e: IOException) {
        Log.e("FileExt", "Can not write to file", e)
        null
    } catch (e: ErrnoException) {
        Log.e("FileExt", "Can not write to file", e)
        null
    }
}
