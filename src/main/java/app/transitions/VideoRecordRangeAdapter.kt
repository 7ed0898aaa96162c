/*
 * Shows recorded video ranges as thumbnails with a formatted playback duration, a rotation and a
 * checked border. Lists are diffed with VideoRecordRangeDiffCallbacks, whose change payload is the
 * new item when the checked flag flips. The payload overload binds that item directly, and a tap
 * reports the holder's current adapter position to onThumbClicked.
 */
package app.transitions

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import app.extensions.layoutInflater
import app.extensions.setThrottledClickListener
import app.media.gallery.CheckableData
import app.media.gallery.DurationFormatter
import app.media2.ImageLoader
import app.res.EditorIds
import app.res.LayoutIds
import app.ui.BaseViewHolder
import com.fenriro.sdk.core.ui.widget.BorderedImageView
import com.fenriro.sdk.ve.domain.VideoRecordRange

class VideoRecordRangeAdapter(
    private val imageLoader: ImageLoader,
    private val durationFormatter: DurationFormatter,
    private val onThumbClicked: (Int) -> Unit,
) : ListAdapter<CheckableData<VideoRecordRange>, VideoRecordRangeAdapter.RangeViewHolder>(
    VideoRecordRangeDiffCallbacks.diffCallback
) {

    init {
        setHasStableIds(true)
    }

    override fun onBindViewHolder(holder: RangeViewHolder, position: Int) {
        currentList[position].let { holder.bind(it) }
    }

    override fun onBindViewHolder(
        holder: RangeViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Uses the first CheckableData payload. Generic types are erased, so only the
        // CheckableData class is checked. With no such payload, super runs the full bind from
        // currentList.
        val data =
            payloads.mapNotNull { it as? CheckableData<VideoRecordRange> }.firstOrNull()
        if (data != null) {
            holder.bind(data)
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RangeViewHolder {
        return RangeViewHolder(
            parent.context.layoutInflater.inflate(
                LayoutIds.itemVideoRecordRange,
                parent, false
            )
        )
    }

    /**
     * The id comes from the media UUID's hash, matching areItemsTheSame in the diff callback, so a
     * range keeps its id when its checked flag changes.
     */
    override fun getItemId(position: Int): Long =
        currentList[position].data.mediaId.uuid.hashCode().toLong()

    inner class RangeViewHolder(
        view: View
    ) : BaseViewHolder<CheckableData<VideoRecordRange>>(view) {

        override fun bind(data: CheckableData<VideoRecordRange>) {
            with(itemView) {
                findViewById<BorderedImageView>(EditorIds.thumbImageView).drawBorder = data.checked
                val range: VideoRecordRange = data.data
                findViewById<TextView>(EditorIds.thumbDurationText).text = durationFormatter.format(
                    range.getPlaybackDuration()
                )
                // The image is reloaded on every bind, including payload binds caused only by a
                // checked change.
                imageLoader.loadImage(findViewById<BorderedImageView>(EditorIds.thumbImageView), range.contentUri)
                findViewById<BorderedImageView>(EditorIds.thumbImageView).rotation = range.rotation.angle.toFloat()
                // Re-set on every bind; the position is read at click time, not bind time.
                findViewById<BorderedImageView>(EditorIds.thumbImageView).setThrottledClickListener {
                    onThumbClicked(bindingAdapterPosition)
                }
            }
        }
    }
}
