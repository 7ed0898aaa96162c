package camera.viewmodel

import android.net.Uri
import app.media.VideoDetails
import app.media2.ViewMode
import com.fenriro.sdk.core.Rotation

data class CameraVideoDetails(
    override val durationMs: Long,
    override val speed: Float,
    override val sourceUri: Uri = Uri.EMPTY,
    override val mimeType: String = "video/mp4",
    override var playFromMs: Long = 0,
    override var playToMs: Long = durationMs,
    override var rotation: Rotation = Rotation.ROTATION_0,
    override val type: ViewMode = ViewMode.CAMERA,
    override var imageSourceUri: Uri? = null,
    override val pipApplied: Boolean,
) : VideoDetails
