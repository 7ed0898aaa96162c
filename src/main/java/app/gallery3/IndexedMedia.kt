package app.gallery3

import app.gallery.GalleryResource

/**
 * A selected gallery item with its 1-based position in the selection, shown as its serial number.
 */
data class IndexedMedia(
    val media: GalleryResource,
    val index: Int
)
