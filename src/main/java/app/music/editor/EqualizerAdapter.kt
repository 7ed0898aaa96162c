/*
 * Shows equalizer effect items in a RecyclerView list, using the shared effect diff callback to
 * apply list updates. Every view holder registers the same click listener, so bind stores the
 * current item in the row view's tag and the click handler reads it back from there. A click
 * passes the item to the constructor callback unless that item is already checked and marked
 * uncheckable. Rows in the loading state show the throbber and hide the effect title. All other
 * rows hide the throbber.
 */
package app.music.editor

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import app.extensions.layoutInflater
import app.media2.ImageLoader
import app.music.model.EqualizerItem
import app.music.model.ItemState
import app.ui.BaseViewHolder
import com.fenriro.sdk.core.ui.widget.CheckableEffectView
import com.fenriro.sdk.core.ui.widget.ThrobberView
import timeline.Codec
import timeline.LayoutIds
import timeline.Placeholders
import timeline.ViewIds

internal class EqualizerAdapter(
    private val imageLoader: ImageLoader,
    private val onCheckedEffectCallback: (EqualizerItem) -> Unit
) : ListAdapter<EqualizerItem, EqualizerAdapter.EffectViewHolder>(EffectDiffCallbacks.diffCallback) {

    override fun onBindViewHolder(holder: EffectViewHolder, position: Int) =
        holder.bind(getItem(position))

    override fun onCreateViewHolder(parent: ViewGroup, itemType: Int): EffectViewHolder {
        // attachToRoot is false because the RecyclerView attaches item views itself.
        val itemView = parent.context.layoutInflater.inflate(LayoutIds.equalizerItem, parent, false)
        return EffectViewHolder(itemView)
    }

    /**
     * This one listener serves every holder, so a click has no position; the item comes from the
     * view tag.
     */
    private val onClickListener = View.OnClickListener(this::onItemClick)

    private fun onItemClick(view: View) {
        // A view that has not been bound yet has no EqualizerItem tag, so the click is dropped.
        val equalizerItem = view.tag as? EqualizerItem ?: return
        // A checked effect that cannot be unchecked ignores further clicks
        if (equalizerItem.effectData.checked && equalizerItem.effectData.uncheckable) {
            return
        }
        onCheckedEffectCallback.invoke(equalizerItem)
    }

    inner class EffectViewHolder(view: View): BaseViewHolder<EqualizerItem>(view) {
        init {
            itemView.setOnClickListener(onClickListener)
        }

        override fun bind(data: EqualizerItem) {
            val isLoadingItem = data.itemState == ItemState.LOADING
            itemView.findViewById<CheckableEffectView>(ViewIds.equalizerItemEffect)
                .apply {
                    setEffect(data.effectData)
                    // Without a preview URI the placeholder is set explicitly, so a recycled row
                    // does not keep an earlier item's thumbnail.
                    data.effectData.effect.previewUri?.let {
                        imageLoader.loadThumbnail(
                            effectImage, it, Codec.thumbnailWidth, Codec.thumbnailHeight
                        )
                    } ?: run {
                        effectImage.setImageResource(Placeholders.effectImage)
                    }
                    effectImage.drawBorder = data.effectData.checked
                    animateScale()
                    setTitleVisible(!isLoadingItem)
                }
            itemView.findViewById<ThrobberView>(ViewIds.equalizerItemThrobber)
                .visibility = if (isLoadingItem) View.VISIBLE else View.GONE
            // This sets the item the click handler reads for this row, replacing whatever the row
            // showed before recycling.
            itemView.tag = data
        }
    }
}
