/*
 * Supplies the DiffUtil rules for gallery lists. Items are the same when their content URIs match,
 * and their contents are the same when URI, album and validation result all match.
 */
package app.gallery3

import androidx.recyclerview.widget.DiffUtil
import app.gallery.GalleryResource

internal object MediaItemDiff {

    internal val ITEM_CALLBACK = MediaItemCallback()

    internal class MediaItemCallback :
        DiffUtil.ItemCallback<GalleryResource>() {
        override fun areContentsTheSame(
            oldItem: GalleryResource, newItem: GalleryResource
        ): Boolean {
            return oldItem.contentUri == newItem.contentUri && oldItem.album == newItem.album && oldItem.validationResult == newItem.validationResult
        }

        override fun areItemsTheSame(
            oldItem: GalleryResource, newItem: GalleryResource
        ): Boolean {
            return oldItem.contentUri == newItem.contentUri
        }

        // A changed validation result returns the new item as payload, which MediaSelectAdapter
        // applies as a partial rebind. Any other change gets the default null payload and a full
        // rebind.
        override fun getChangePayload(
            oldItem: GalleryResource, newItem: GalleryResource
        ): Any? {
            return if (oldItem.validationResult == newItem.validationResult)
                super.getChangePayload(oldItem, newItem)
            else newItem
        }
    }
}
