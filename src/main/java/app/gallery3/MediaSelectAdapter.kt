/*
 * Binds gallery items into a selectable grid: each cell shows a thumbnail, a duration label for
 * videos and a numbered radio button for valid files. The selection list is held by the adapter
 * and read by every holder when it binds. setSelectedItems replaces that list and sends a
 * selection-only payload to affected rows. DiffUtil payloads carrying a GalleryResource rebind
 * just the validation-dependent part. selectionMode decides whether radios show, and clicks reach
 * the constructor callbacks with the holder's current item.
 */
package app.gallery3

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.extensions.layoutInflater
import app.extensions.playTogether
import app.extensions.setThrottledClickListener
import app.extensions.translateYRange
import app.gallery.GalleryResource
import app.gallery.ImageGalleryResource
import app.gallery.VideoGalleryResource
import app.media.gallery.DurationFormatter
import app.media.gallery.ValidationResult
import app.media2.ImageLoader
import app.resources.R
import com.fenriro.sdk.core.ui.widget.RoundedImageView
import com.fenriro.sdk.gallery.ui.widget.RadioButtonWithNumber

internal class MediaSelectAdapter(
    private val imageLoader: ImageLoader,
    private val durationFormatter: DurationFormatter,
    private val clickCallback: (GalleryResource) -> Unit,
    private val longClickCallback: (View, GalleryResource) -> Unit,
) : ListAdapter<GalleryResource, MediaSelectAdapter.MediaViewHolder>(
    MediaItemDiff.ITEM_CALLBACK
) {

    companion object {
        // Payload telling a holder to refresh only its selection state
        private const val PAYLOAD_SELECTION_CHANGED = 1
    }

    /**
     * Shared by all holders; it must already hold the new selection before notifyItemChanged runs,
     * because holders read it while rebinding.
     */
    private val selectedItems = mutableListOf<IndexedMedia>()
    /**
     * A plain property read only at bind time; changing it notifies no row, so visible rows keep
     * their radio state until they are rebound.
     */
    var selectionMode: Boolean = false

    init {
        // Ids come from getItemId below, derived from each item's uuid.
        setHasStableIds(true)
    }

    fun hasSelection(): Boolean {
        return selectedItems.isNotEmpty()
    }

    /**
     * Full bind, also used when no payload arrives; the radio state is set again after bind, even
     * for invalid files whose container bindSelection hid.
     */
    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        val item = getItem(position) ?: return
        holder.bind(item)
        holder.updateRadioState(selectionMode, animate = true)
    }

    override fun onBindViewHolder(
        holder: MediaViewHolder, position: Int, payloads: MutableList<Any>
    ) {
        // Several payloads can arrive in one bind; each is applied in order and unknown payload
        // types are ignored.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            for (payload in payloads) {
                when (payload) {
                    // The Int payload comes from setSelectedItems; a GalleryResource payload comes
                    // from MediaItemDiff when the validation result changed.
                    PAYLOAD_SELECTION_CHANGED -> holder.refreshSelectionState()
                    is GalleryResource -> holder.bindSelection(payload)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        return MediaViewHolder(
            containerView = parent.context.layoutInflater
                .inflate(R.layout.item_media_select, parent, false),
            onItemClicked = { clickCallback(it) },
            onItemLongClicked = { rect, resource ->
                longClickCallback(rect, resource)
            }
        )
    }

    fun setSelectedItems(selectedItems: List<IndexedMedia>) {
        // Computed before the list is replaced: entries selected before but absent from the new
        // list, compared with equals.
        val removedItems = this.selectedItems
            .filterNot { selectedItems.contains(it) }
        this.selectedItems.apply {
            clear()
            addAll(selectedItems)
        }

        // Maps URI strings to positions, then notifies removed and newly given entries, dropping
        // URIs not in the list. Example: positions A=0, B=1, C=2, old [A,B], new [B,C] gives
        // removed [A] and notifies 0, 1 and 2. B is notified too, so its serial number can change.
        // If two items share a URI, only the last position is notified.
        currentList.mapIndexed { index, item ->
            item.contentUri.toString() to index
        }.toMap().let { indexMap ->
            (removedItems + selectedItems).mapNotNull { indexMap[it.media.contentUri.toString()] }
        }.forEach { index ->
            notifyItemChanged(index, PAYLOAD_SELECTION_CHANGED)
        }
    }

    override fun getItemId(position: Int): Long {
        // Folds the 128-bit uuid into a Long by xoring its halves, e.g. halves 0x5 and 0x3 give
        // 0x6; a missing item gives NO_ID.
        return getItem(position)?.let { item ->
            item.uuid.uuid.let { uuid ->
                uuid.mostSignificantBits xor uuid.leastSignificantBits
            }
        } ?: RecyclerView.NO_ID
    }

    internal inner class MediaViewHolder(
        val containerView: View,
        private val onItemClicked: (GalleryResource) -> Unit,
        private val onItemLongClicked: (View, GalleryResource) -> Unit,
    ) : RecyclerView.ViewHolder(containerView) {
        /**
         * Set by bind and bindSelection; clicks before the first bind do nothing.
         */
        private var currentItem: GalleryResource? = null
        /**
         * Vertical translation of the radio while shown; 0 is its hidden position.
         */
        private val translationOffset: Float =
            containerView.context.resources.getDimension(R.dimen.select_radio_btn_offset)

        init {
            // Reports the item bound at click time, which changes as the holder is recycled.
            containerView.setThrottledClickListener {
                currentItem?.let { item ->
                    onItemClicked(item)
                }
            }
            containerView.setOnLongClickListener {
                currentItem?.let { item ->
                    onItemLongClicked(containerView, item)
                }
                // Returning true consumes the long press even with no bound item, so no ordinary
                // click follows it.
                true
            }
        }

        private fun showRadioButton() {
            // Slides the radio from 0 to translationOffset over 250 ms; the first callback given
            // to playTogether makes it visible.
            arrayOf(
                containerView.findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn)
                    .translateYRange(0f, translationOffset)
            ).playTogether(
                250L,
                {
                    containerView.findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn).visibility =
                        View.VISIBLE
                },
                {},
                0L,
                {}
            )
        }

        private fun hideRadioButton() {
            // Starts from the current translationY rather than the offset, so a partly shown radio
            // slides back from where it is; the second callback hides it.
            arrayOf(
                containerView.findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn)
                    .translateYRange(
                        containerView.findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn).translationY,
                        0f
                    )
            ).playTogether(
                250L,
                {},
                {
                    containerView.findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn).visibility =
                        View.INVISIBLE
                },
                0L,
                {}
            )
        }

        /**
         * The duration label is shown only for videos; selection display is left to bindSelection,
         * which the payload path also uses.
         */
        fun bind(item: GalleryResource) {
            currentItem = item
            when (item) {
                is ImageGalleryResource -> {
                    containerView.findViewById<TextView>(R.id.durationLabelView).visibility = View.GONE
                }
                is VideoGalleryResource -> {
                    containerView.findViewById<TextView>(R.id.durationLabelView).visibility = View.VISIBLE
                    containerView.findViewById<TextView>(R.id.durationLabelView).text =
                        durationFormatter.format(item.durationMs2)

                }
            }
            imageLoader.loadImage(
                containerView.findViewById<RoundedImageView>(R.id.thumbnailImageView),
                item.contentUri,
                placeholderRes = R.drawable.media_placeholder
            )

            bindSelection(item)
        }

        // With animate == true the state is applied at once, otherwise it is animated
        fun updateRadioState(visible: Boolean, animate: Boolean) {
            // Both branches leave the radio at translationOffset when visible and at 0 when
            // hidden.
            if (animate) {
                containerView.findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn)
                    .visibility = if (visible) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
                containerView.findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn)
                    .translationY = if (visible) translationOffset else 0f
            } else {
                if (visible) {
                    showRadioButton()
                } else {
                    hideRadioButton()
                }
            }
        }

        fun refreshSelectionState() {
            val item = currentItem ?: return
            // Membership compares each entry's media with the bound item by equals, using the
            // shared list as it is at this moment.
            val isChecked = selectedItems.find { it.media == item } != null
            containerView.findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn)
                .setCheckedAnimated(isChecked)
            updateSerialNumber(isChecked)
        }

        private fun updateSerialNumber(isSelected: Boolean) {
            val radioButtonWithNumber =
                containerView.findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn)
            if (isSelected) {
                // A missing, zero or negative index gives an empty label. Example: index 3 shows
                // "3", and index 0 shows nothing.
                radioButtonWithNumber.serialNumber = (
                    selectedItems.firstOrNull { it.media == currentItem }?.index.let {
                        if (it == null || it <= 0) {
                            ""
                        } else {
                            it.toString()
                        }
                    })
            } else {
                radioButtonWithNumber.serialNumber = ""
            }
            radioButtonWithNumber.invalidate()
        }

        fun bindSelection(newItem: GalleryResource) {
            currentItem = newItem
            // Only VALID_FILE items get a radio; any other result hides the whole container with
            // GONE, and no selection state is refreshed.
            if (newItem.validationResult == ValidationResult.VALID_FILE) {
                containerView.findViewById<FrameLayout>(R.id.selectRadioBtnContainer).visibility = View.VISIBLE
                updateRadioState(selectionMode, true)
                refreshSelectionState()
            } else containerView.findViewById<FrameLayout>(R.id.selectRadioBtnContainer).visibility = View.GONE
        }
    }
}
