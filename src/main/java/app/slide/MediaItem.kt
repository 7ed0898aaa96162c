/*
 * Describes a slide source, either a Uri or an in-memory Bitmap, each paired with a duration in
 * milliseconds.
 */
package app.slide

import android.graphics.Bitmap
import android.net.Uri

/**
 * Slide representation.
 */
sealed class MediaItem {

    data class File(val source: Uri, val durationMs: Long): MediaItem()

    data class Picture(val source: Bitmap, val durationMs: Long): MediaItem()
}
