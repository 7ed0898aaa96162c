package video

import android.net.Uri
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.ve.domain.VideoRecordRange
import app.media.VideoDetails

/**
 * Sums q() over every range. An empty list gives 0.
 */
fun List<VideoRecordRange>.sumDurations(): Long {
    return sumOf { it.q() }
}

fun List<VideoRecordRange>.toDurations(): List<Long> = map { it.q() }

fun VideoDetails.toRecordRange() = VideoRecordRange(
    size = sizeBytes,
    fps = frameRate,
    uri = contentUri,
    displayName = displayName,
    duration = durationMs,
    timestamp = timestamp,
    rotation = rotation,
    photoMode = type,
    hasAudio = hasAudio
)

/**
 * This is the same as toRecordRange except that imageUri is also set from imageSourceUri.
 */
fun VideoDetails.toRecordRangeWithImage(imageSourceUri: Uri): VideoRecordRange =
    VideoRecordRange(
        size = sizeBytes,
        fps = frameRate,
        uri = contentUri,
        displayName = displayName,
        duration = durationMs,
        timestamp = timestamp,
        rotation = rotation,
        photoMode = type,
        imageUri = imageSourceUri,
        hasAudio = hasAudio
    )
