/*
 * Shows drafts as rows with a thumbnail, a day-based name and a duration, and passes taps back to
 * the caller's callbacks. The creation timestamp is each row's identity, both for diffing and as
 * its stable id. Each view holder sets up its click listeners once, when it is created. On each
 * bind it stores the current draft in the item view's tag. The listeners read that tag, so a tap
 * reports the draft most recently bound to that row, even after the view has been recycled.
 */
package app.drafts

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.editor.DayLabelFormatter
import app.extensions.layoutInflater
import app.extensions.setThrottledClickListener
import app.media.gallery.DurationFormatter
import app.media2.ImageLoader
import app.resources.DrawableRes
import app.resources.EditorIds
import app.resources.LayoutIds
import app.ui.BaseViewHolder
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.ui.widget.RoundedImageView

class DraftsAdapter(
    private val imageLoader: ImageLoader,
    private val durationFormatter: DurationFormatter,
    private val draftNameProvider: DayLabelFormatter,
    private val onItemClicked: (draft: Draft) -> Unit,
    private val onOptionsClicked: (draft: Draft, button: View) -> Unit
) :
    ListAdapter<Draft, BaseViewHolder<Draft>>(DIFF_CALLBACK) {

    init {
        // This must be set before any observer is registered, or RecyclerView throws; the ids come
        // from getItemId.
        setHasStableIds(true)
    }

    private inner class DraftViewHolder(view: View) : BaseViewHolder<Draft>(view) {
        init {
            itemView.findViewById<RoundedImageView>(EditorIds.draftItemThumbnailImage)
                .setThrottledClickListener {
                    // If the tag holds no Draft, as before the first bind, the tap is ignored.
                    val data = itemView.tag as? Draft ?: return@setThrottledClickListener
                    onItemClicked(data)
                }
            itemView.findViewById<AppCompatImageView>(EditorIds.draftOptionsButton)
                .setThrottledClickListener {
                    val data = itemView.tag as? Draft ?: return@setThrottledClickListener
                    // `it` is the options button view that received the click.
                    onOptionsClicked(data, it)
                }
        }

        override fun bind(data: Draft) {
            val thumbnail = itemView.findViewById<RoundedImageView>(EditorIds.draftItemThumbnailImage)
            imageLoader.loadThumbnail(
                view = thumbnail,
                uri = data.preview.uri,
                placeholderRes = DrawableRes.draftPlaceholder
            )
            // View rotation is in degrees, so the preview's angle is applied to the view as-is.
            thumbnail.rotation = data.preview.rotation.angle.toFloat()
            itemView.findViewById<TextView>(EditorIds.draftItemNameText).text =
                draftNameProvider.formatDayTitle(data.sameDayIndex, data.creationTimestampMs)
            // A zero or negative duration leaves the text empty instead of formatting it.
            itemView.findViewById<TextView>(EditorIds.draftItemDurationText).text =
                if (data.durationMs > 0) durationFormatter.format(data.durationMs) else ""
            // The bound draft is read back by the click listeners
            itemView.tag = data
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<Draft>, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Draft> {
        return DraftViewHolder(
            parent.context.layoutInflater.inflate(LayoutIds.itemDraft, parent, false)
        )
    }

    override fun getItemId(position: Int): Long {
        // This uses the same timestamp identity as DIFF_CALLBACK and falls back to NO_ID when
        // getItem yields null.
        return getItem(position)?.creationTimestampMs ?: RecyclerView.NO_ID
    }
}
