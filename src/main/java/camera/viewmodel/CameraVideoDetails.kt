/*
 * Describes one clip recorded by the camera: its duration, speed, playback range and PiP flag.
 * File-based properties are read from sourceUri on each access. playToMs defaults to the full
 * duration, and setUri replaces sourceUri.
 */
package camera.viewmodel

import android.net.Uri
import app.media.VideoDetails
import app.media2.ViewMode
import com.fenriro.sdk.core.Rotation
import java.io.File

data class CameraVideoDetails(
    override val durationMs: Long,
    val speed: Float,
    override var sourceUri: Uri = Uri.EMPTY,
    val mimeType: String = "video/mp4",
    var playFromMs: Long = 0,
    var playToMs: Long = durationMs,
    override var rotation: Rotation = Rotation.ROTATION_0,
    override val type: ViewMode = ViewMode.CAMERA,
    var imageSourceUri: Uri? = null,
    val pipApplied: Boolean,
) : VideoDetails {
    override val contentUri: Uri get() = sourceUri
    override val frameRate: Float get() = 30f
    /**
     * Zero when the uri has no path; File.length also gives 0 for a missing file.
     */
    override val sizeBytes: Long get() = sourceUri.path?.let { File(it).length() } ?: 0L
    override val timestamp: Long get() = sourceUri.path?.let { File(it).lastModified() } ?: 0L
    override val displayName: String get() = sourceUri.lastPathSegment.orEmpty()
    override fun hasAudio(): Boolean = true
    override fun setUri(uri: Uri) {
        sourceUri = uri
    }
}
