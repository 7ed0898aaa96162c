/*
 * Describes the background choice: either no media or a gallery resource file.
 */
package app.media2

import com.fenriro.sdk.core.media.gallery.SimpleGalleryResource

sealed class MediaParams {

    object NoMedia : MediaParams()

    data class MediaFile(val resource: SimpleGalleryResource) : MediaParams() {
        override fun toString(): String = "BackgroundFile(resource=$resource)"
    }

}
