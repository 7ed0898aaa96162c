package video

import android.net.Uri
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.ve.domain.VideoRecordRange
import app.media.RecordedVideoDetails
import app.media.VideoDetails

/**
 * Sums the played duration of every range. An empty list gives 0.
 */
fun List<VideoRecordRange>.sumDurations(): Long {
    return sumOf { it.getPlaybackDuration() }
}

fun List<VideoRecordRange>.toDurations(): List<Long> = map { it.getPlaybackDuration() }

fun VideoDetails.toRecordRange() = VideoRecordRange(
    durationMs = durationMs,
    speed = 1f,
    sourceUri = contentUri,
    playFromMs = (this as? RecordedVideoDetails)?.playFromMs ?: 0,
    playToMs = (this as? RecordedVideoDetails)?.playToMs ?: durationMs,
    rotation = rotation,
    type = type,
    pipApplied = hasAudio()
)

/** The range of a picture's slideshow video, keeping the picture it was made from. */
fun VideoRecordRange.toRecordRangeWithImage(imageSourceUri: Uri): VideoRecordRange =
    copy(imageSourceUri = imageSourceUri)

/**
 * This is the same as toRecordRange except that imageUri is also set from imageSourceUri.
 */
fun VideoDetails.toRecordRangeWithImage(imageSourceUri: Uri): VideoRecordRange =
    VideoRecordRange(
        durationMs = durationMs,
        speed = 1f,
        sourceUri = contentUri,
        rotation = rotation,
        type = type,
        imageSourceUri = imageSourceUri,
        pipApplied = hasAudio()
    )
