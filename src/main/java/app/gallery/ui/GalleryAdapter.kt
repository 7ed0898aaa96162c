/*
 * Binds MediaItem entries to thumbnail cells and reports taps on them through
 * onSelectItemCallback. Each holder stores its bound item in the container view's tag, which the
 * click listener reads back, and keeps a thumbLoaded flag that the image loader callbacks update.
 * A tap shows a snackbar when the last thumbnail load failed, is ignored for an item that is both
 * checked and check-locked, and is otherwise forwarded.
 */
package app.gallery.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import app.extensions.layoutInflater
import app.extensions.setThrottledClickListener
import app.extensions.showSnackbarRes
import app.gallery.model.MediaItem
import app.media.gallery.DurationFormatter
import app.media2.ImageLoader
import app.ui.BaseViewHolder
import com.fenriro.sdk.cameraui.ui.widget.CheckableThumbView
import com.fenriro.sdk.core.media.gallery.Video
import com.fenriro.sdk.core.ui.widget.BorderedImageView
import com.fenriro.sdk.core.ui.widget.ThrobberView

internal class GalleryAdapter(
    private val imageLoader: ImageLoader?,
    private val durationFormatter: DurationFormatter?,
    private val onSelectItemCallback: (item: MediaItem) -> Unit,
) :
    ListAdapter<MediaItem, GalleryAdapter.ThumbViewHolder>(ItemCallbacks.itemCallback) {
    /**
     * Reads currentList, so items come from the last list submitted to the ListAdapter.
     */
    override fun onBindViewHolder(holder: ThumbViewHolder, position: Int) =
        holder.bind(currentList[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ThumbViewHolder(parent.context.layoutInflater.inflate(R.layout.item_gallery_thumb, parent, false))

    inner class ThumbViewHolder(view: View) : BaseViewHolder<MediaItem>(view) {
        private var thumbLoaded: Boolean

        init {
            // Starts true so taps work before any load has reported; it changes only in the loader
            // callbacks, so a reused holder keeps the previous result until the new load answers.
            thumbLoaded = true
            containerView.setThrottledClickListener {
                when (val item = containerView.tag) {
                    is MediaItem -> {
                        if (!thumbLoaded) {
                            containerView.showSnackbarRes(R.string.gallery_thumb_not_loaded)
                        } else if (item.isChecked && item.isCheckLocked) {
                            return@setThrottledClickListener
                        } else {
                            onSelectItemCallback(item)
                        }
                    }
                }
            }
        }

        override fun bind(data: MediaItem) {
            val checkableThumbView = containerView.findViewById<CheckableThumbView>(R.id.checkableThumbView)
            // The duration text is written only for Video items; for other items the view is
            // hidden just below instead.
            if (data.media is Video) {
                val textView = checkableThumbView.findViewById<TextView>(R.id.durationView)
                textView.text = durationFormatter?.format((data.media as Video).d())
            }

            checkableThumbView.findViewById<TextView>(R.id.durationView).apply {
                visibility = if (data.media is Video) View.VISIBLE else View.GONE
            }

            // Both callbacks hide the throbber; only onError makes later taps show the snackbar
            // instead of selecting.
            imageLoader?.loadThumbnail(
                checkableThumbView.findViewById<BorderedImageView>(R.id.thumbImageView),
                data.media.b(),
                placeholderRes = R.drawable.gallery_thumb_placeholder,
                onSucceed = {
                    thumbLoaded = true
                    containerView.findViewById<ThrobberView>(R.id.checkableThumbTrobber).visibility = View.GONE
                },
                onError = {
                    thumbLoaded = false
                    containerView.findViewById<ThrobberView>(R.id.checkableThumbTrobber).visibility = View.GONE
                },
            )

            checkableThumbView.setResource(data)
            checkableThumbView.F()
            // Set last so the click listener picks up the item bound most recently.
            containerView.tag = data
        }
    }
}
