/*
 * Shows gallery albums as rows in a RecyclerView. Submitted lists are compared through
 * albumDiffCallback, rows are inflated from the album item layout, and each bind fills in the
 * title, item count, click handler and thumbnail. The view holder is an inner class, so it uses
 * the adapter's image loader, click callback and count formatter.
 */
package gallery.albums

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.extensions.layoutInflater
import app.gallery.GalleryAlbum
import app.media2.ImageLoader
import gallery.R

class AlbumAdapter(
    private val imageLoader: ImageLoader,
    private val onAlbumClickedCallback: (album: GalleryAlbum) -> Unit,
) : ListAdapter<GalleryAlbum, AlbumAdapter.AlbumViewHolder>(
    albumDiffCallback
) {

    init {
        // With stable ids off, rows are matched by position and the diff callback alone.
        setHasStableIds(false)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): AlbumViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself, while parent still
        // supplies layout params.
        val view = parent.context.layoutInflater.inflate(
            R.layout.item_gallery_album,
            parent,
            false,
        )
        return AlbumViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: AlbumViewHolder,
        position: Int,
    ) {
        val album = getItem(position) ?: return
        holder.bind(album = album)
    }


    private fun formatItemsCount(album: GalleryAlbum): String {
        // The count is shown as a bare number, so 12 becomes "12" with no unit text.
        return album.itemsCount.toString()
    }


    inner class AlbumViewHolder(
        private val containerView: View,
    ) : RecyclerView.ViewHolder(containerView) {

        fun bind(album: GalleryAlbum) {
            val titleView = containerView.findViewById<TextView>(R.id.albumItemTitleView)
            val countView = containerView.findViewById<TextView>(R.id.albumItemCountView)
            // Only an empty title falls back to the untitled string, so a title of spaces is shown
            // as it is.
            titleView.text = album.title.ifEmpty {
                containerView.context.getString(R.string.gallery_album_untitled)
            }
            countView.text = formatItemsCount(album = album)
            // The listener is set again on every bind, so a recycled row reports the album it now
            // shows.
            containerView.setOnClickListener {
                onAlbumClickedCallback(album)
            }

            // Thumbnails.
            val thumbnailSource = album.thumbnailSourceUri
            val thumbnail = containerView.findViewById<ImageView>(R.id.albumItemThumbnailView)
            imageLoader.loadImage(
                view = thumbnail,
                uri = thumbnailSource,
                placeholderRes = R.drawable.gallery_album_placeholder,
            )
        }
    }
}
