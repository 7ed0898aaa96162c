package app.media

import android.net.Uri
import app.media2.ViewMode
import com.fenriro.sdk.core.Rotation

/**
 * Basic information about a media track.
 *
 * @param type media type.
 * @param contentUri [Uri] of the media content.
 * @param durationMs media duration.
 * @param frameRate source video frame rate
 * @param sizeBytes media size in bytes.
 * @param rotation rotation of the video.
 * @param timestamp creation date/time of the media.
 * @param displayName friendly name of the media
 * @param hasAudio return true if the media contains an audio track, otherwise false
 * @param sourceUri [Uri] of source video file
 */
interface VideoDetails {
    val type: ViewMode
    /**
     * contentUri, not sourceUri, is the URI that isUriAvailable opens to check readability.
     */
    val sourceUri: Uri
    val contentUri: Uri
    val durationMs: Long
    val frameRate: Float
    val sizeBytes: Long
    val rotation: Rotation
    val timestamp: Long
    val displayName: String
    fun hasAudio(): Boolean
    fun setUri(uri: Uri)
}
