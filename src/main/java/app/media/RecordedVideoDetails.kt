package app.media

import android.net.Uri
import app.media2.ViewMode
import com.fenriro.sdk.core.Rotation

/**
 * A clip of a saved editor or trimmer session, as the session file keeps it.
 */
data class RecordedVideoDetails(
    override val sourceUri: Uri,
    val speed: Float,
    override val durationMs: Long,
    override val rotation: Rotation,
    override val type: ViewMode,
    override val sizeBytes: Long = 0,
    override val timestamp: Long = 0,
    private val hasAudio: Boolean,
    // The part of the clip the session kept (its trim or split)
    val playFromMs: Long = 0,
    val playToMs: Long = durationMs
) : VideoDetails {
    override var contentUri: Uri = sourceUri
        private set
    // The session file keeps no frame rate; 30 is the camera's, as CameraVideoDetails gives.
    override val frameRate: Float get() = 30f
    override val displayName: String get() = sourceUri.lastPathSegment.orEmpty()
    override fun hasAudio(): Boolean = hasAudio
    override fun setUri(uri: Uri) {
        contentUri = uri
    }
}
