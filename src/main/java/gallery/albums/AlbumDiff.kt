package gallery.albums

import androidx.recyclerview.widget.DiffUtil
import app.gallery.GalleryAlbum

internal val albumDiffCallback = object : DiffUtil.ItemCallback<GalleryAlbum>() {

    override fun areContentsTheSame(
        oldItem: GalleryAlbum,
        newItem: GalleryAlbum,
    ): Boolean = oldItem == newItem

    // Items are the same when equal, so an equal but rebuilt album still matches.
    override fun areItemsTheSame(
        oldItem: GalleryAlbum,
        newItem: GalleryAlbum,
    ): Boolean = oldItem == newItem
}
