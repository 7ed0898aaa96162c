package items

import com.fenriro.sdk.core.media.gallery.SimpleGalleryResource

/**
 * A background thumb of the camera: the gallery resource, whether it is the selected one and
 * whether it is the "no background" entry.
 */
data class MediaItem(
    val resource: SimpleGalleryResource,
    val checked: Boolean,
    val isEmpty: Boolean
) {
    val isSelected: Boolean get() = checked
}
