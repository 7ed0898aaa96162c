package gallery.albums

import androidx.recyclerview.widget.DiffUtil
import app.gallery.GalleryAlbum

internal val albumDiffCallback = object : DiffUtil.ItemCallback<GalleryAlbum>() {

    override fun areContentsTheSame(
        oldItem: GalleryAlbum,
        newItem: GalleryAlbum,
    ): Boolean = oldItem == newItem

    // Items are the same only for the same instance, so an equal but rebuilt album fails it.
    override fun areItemsTheSame(
        oldItem: GalleryAlbum,
        newItem: GalleryAlbum,
    ): Boolean = oldItem === newItem
}
