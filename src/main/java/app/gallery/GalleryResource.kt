/*
 * Base for gallery media whose identity is a name-based UUID built from the content URI string on
 * every access; equals and hashCode both use it, so the two stay consistent.
 */
package app.gallery

import android.net.Uri
import android.os.ParcelUuid
import app.media.gallery.ValidationResult
import java.util.UUID

abstract class GalleryResource(){

    abstract val album: String
    abstract val height: Int
    abstract val width: Int
    abstract val contentUri: Uri
    abstract val validationResult: ValidationResult?
    abstract val durationMs2: Long

    // Identity is derived from the source URI only.
    val uuid: ParcelUuid get() = ParcelUuid(UUID.nameUUIDFromBytes(contentUri.toString().toByteArray()))

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is GalleryResource) {
            // An image and a video sharing one URI compare equal.
            return uuid == other.uuid
        }
        return false
    }

    override fun hashCode(): Int {
        return uuid.hashCode()
    }
}
