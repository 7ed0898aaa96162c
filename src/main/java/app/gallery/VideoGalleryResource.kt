/*
 * Video gallery entry with a trim range, rotation and pip flag; equality defers to the URI, so
 * editing its mutable fields leaves hashing unchanged.
 */
package app.gallery

import android.net.Uri
import app.media.gallery.ValidationResult
import app.media2.ViewMode
import com.fenriro.sdk.core.Rotation

/**
 * playToMs defaults to durationMs, so an untrimmed video spans zero to its full length.
 */
data class VideoGalleryResource(
    val durationMs: Long,
    val aspectRatio: Float,
    override val contentUri: Uri,
    override var album: String = "Others",
    override val height: Int,
    override val width: Int,
    val mimeType: String,
    var playFromMs:Long = 0,
    var playToMs: Long = durationMs,
    var rotation: Rotation = Rotation.ROTATION_0,
    override val validationResult: ValidationResult?,
    val type: ViewMode = ViewMode.GALLERY,
    var imageSourceUri: Uri? = null,
    val pipApplied:Boolean
) : GalleryResource() {

    /**
     * Exposes the constructor duration through the shared base property.
     */
    override val durationMs2: Long
        get() = durationMs

    // Keep the URI-based identity of GalleryResource.
    override fun equals(other: Any?): Boolean = super.equals(other)

    override fun hashCode(): Int = super.hashCode()

}
