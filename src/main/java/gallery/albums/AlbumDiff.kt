package gallery.albums

import androidx.recyclerview.widget.DiffUtil
import app.gallery.GalleryAlbum

internal val albumDiffCallback = object : DiffUtil.ItemCallback<GalleryAlbum>() {

    override fun a(
        oldItem: GalleryAlbum,
        newItem: GalleryAlbum,
    ): Boolean = oldItem == newItem

    // b holds only for the same instance, so an equal but rebuilt album fails it.
    override fun b(
        oldItem: GalleryAlbum,
        newItem: GalleryAlbum,
    ): Boolean = oldItem === newItem
}
