/*
 * Image gallery entry whose equals and hashCode defer to the URI identity, so changing the mutable
 * album never moves it within hash sets.
 */
package app.gallery

import android.net.Uri
import app.media.gallery.ValidationResult

data class ImageGalleryResource(
    override val contentUri:Uri,
    override var album: String,
    override val height: Int,
    override val width: Int,
    val mimeType: String,
    override val validationResult: ValidationResult?,
) : GalleryResource(){
    /**
     * Images report no playback length.
     */
    override val durationMs2: Long
        get() = 0

    // Keep the URI-based identity of GalleryResource.
    override fun equals(other: Any?): Boolean = super.equals(other)

    override fun hashCode(): Int = super.hashCode()
}
