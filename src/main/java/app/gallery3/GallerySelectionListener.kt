package app.gallery3

import app.gallery.GalleryResource

/**
 * Selection contract for gallery pages; calling clearSelections without arguments passes null.
 */
interface GallerySelectionListener {

    /**
     * Event for selecting one media item
     */
    fun selectMedia(media: GalleryResource)

    /**
     * Clear list of selected items
     */
    fun clearSelections(items: List<GalleryResource>? = null)

    fun dispatchEvent(event: MediaSelectionListener)

    fun isSelected(item: GalleryResource): Boolean
}
