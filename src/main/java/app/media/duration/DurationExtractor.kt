package app.media.duration

import android.content.Context
import android.net.Uri
import android.util.Log
import app.media.MediaDurationReader
import app.media.MediaFileNameHelper
import app.media.VideoDetails
import app.ui.AspectRatio
import camera.viewmodel.CameraVideoDetails
import java.io.File
import java.io.IOException

/**
 * Extension to get [VideoDetails] from [Uri]
 *
 * @param context that was used to read media info
 * @return [VideoDetails] (backed by [CameraVideoDetails]), or null, if Uri doesn't provide any video track
 */
fun Uri.extractMediaInfo(
    context: Context,
    extractor: MediaDurationReader,
): VideoDetails? {
    var frameImage: File
    return try {
        context.run {
            // The preview is linked only if this file already exists; otherwise previewImage is
            // null.
            frameImage = MediaFileNameHelper.getImageFileForVideo(this@extractMediaInfo, "png")
            CameraVideoDetails(
                durationMs = extractor.getCachedDurationUs(context, this@extractMediaInfo, null) / 1000,
                speed = 1f,
                sourceUri = this@extractMediaInfo,
                imageSourceUri = frameImage.takeIf { file -> file.exists() }?.let { file -> Uri.fromFile(file) },
                pipApplied = false,
            )
        }
    } catch (e: IllegalArgumentException) {
        // Only these two exceptions become null; any other exception reaches the caller.
        Log.w("DurationExtractor", "Cannot select track in MediaExtractor: $this")
        null
    } catch (e: IOException) {
        Log.w("DurationExtractor", "Cannot extract duration of file: $this")
        null
    }
}


/**
 * java.io.File.length() returns 0 for a missing file, so missing files match too.
 */
val emptyFileFilter: (File) -> Boolean = { it.length() <= 0L }
