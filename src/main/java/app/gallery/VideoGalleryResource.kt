package app.gallery

import android.net.Uri
import app.media.VideoDetails
import app.media.gallery.ValidationResult
import app.media2.ViewMode
import com.fenriro.sdk.core.Rotation

/**
 * playToMs defaults to the whole durationMs; the mutable play range, rotation, album and
 * imageSourceUri never affect equality or hash code.
 */
data class VideoGalleryResource(
    override val durationMs: Long,
    override val speed: Float,
    override val sourceUri: Uri,
    override var album: String = "Others",
    override val height: Int,
    override val width: Int,
    override val mimeType: String,
    override var playFromMs:Long = 0,
    override var playToMs: Long = durationMs,
    override var rotation: Rotation = Rotation.ROTATION_0,
    override val validationResult: ValidationResult?,
    override val type: ViewMode = ViewMode.GALLERY,
    override var imageSourceUri: Uri? = null,
    override val pipApplied:Boolean
) : GalleryResource() , VideoDetails {

    /**
     * Reports the full durationMs, whatever the play range or speed.
     */
    override val durationMs2: Long
        get() = durationMs

    // Keep the URI-based identity of GalleryResource.
    override fun equals(other: Any?): Boolean = super.equals(other)

    override fun hashCode(): Int = super.hashCode()

}
