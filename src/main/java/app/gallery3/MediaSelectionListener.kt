/*
 * Callback contract for a host that tracks media selection, its count and album clicks.
 */
package app.gallery3

import app.gallery.GalleryAlbum

interface MediaSelectionListener {

    val isSelectionEnabled: Boolean

    fun updateSelection(selectedItems: List<IndexedMedia>)
    fun onSelectionCountChanged(selectedItemsCount: Int)
    fun onMediaClicked(item: GalleryAlbum)
}
