/*
 * Wraps a MediaMetadataRetriever opened on a URI to read video height, width and rotation. Each
 * value defaults to 0 when its metadata key is missing. Instances come only from open, which
 * returns null if the source cannot be set. Callers must close the reader to release the
 * retriever.
 */
package app.media.gallery

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.Closeable

class VideoMetadataReader private constructor(
    private val retriever: MediaMetadataRetriever
) : Closeable {

    override fun close() {
        retriever.release()
    }

    /**
     * Each read queries the retriever again; nothing is cached, so reads after close go to a
     * released retriever.
     */
    val videoHeight: Int
        get() = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt()
            ?: 0
    val videoWidth: Int
        get() = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt()
            ?: 0
    val rotation: Int
        get() = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            ?.toInt() ?: 0

    companion object {
        fun open(context: Context, uri: Uri): VideoMetadataReader? {
            return runCatching {
                MediaMetadataRetriever().apply {
                    // If setDataSource throws, the retriever is released before the failure is
                    // rethrown. The outer runCatching then makes open return null.
                    runCatching { setDataSource(context, uri) }.onFailure { release() }.getOrThrow()
                }
            }.mapCatching {
                VideoMetadataReader(it)
            }.getOrNull()
        }
    }
}
