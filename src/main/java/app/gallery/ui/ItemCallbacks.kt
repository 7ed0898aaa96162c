/*
 * Holds the diff callback GalleryAdapter hands to ListAdapter: one check compares whole items, the
 * other only the values of media.a().
 */
package app.gallery.ui

import androidx.recyclerview.widget.DiffUtil
import app.gallery.model.MediaItem

internal object ItemCallbacks {
    val itemCallback = object : DiffUtil.ItemCallback<MediaItem>() {
        override fun a(oldItem: MediaItem, newItem: MediaItem): Boolean = oldItem == newItem

        override fun b(oldItem: MediaItem, newItem: MediaItem): Boolean =
            oldItem.media.a() == newItem.media.a()
    }
}
