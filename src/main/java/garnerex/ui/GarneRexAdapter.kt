/*
 * Shows a RecyclerView list that mixes track categories and tracks, diffs updates with
 * diffCallback and picks one of three row layouts for each item. Each holder sets up its click and
 * seek listeners once, when it is created. The listeners find the current item through the view
 * tag that bind sets, then pass user actions to TrackActionListener. Binding a track row can also
 * start a coroutine that greys out a local track the validator does not accept for
 * minTrackDurationMs. That check is cancelled when the row is rebound or recycled, so a stale
 * result cannot reach a reused view.
 */
package garnerex.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ListAdapter

import app.garnerex.ChosenItem
import app.garnerex.ChosenItem.CategoryItem
import app.garnerex.ChosenItem.TrackItem

import app.belnoro.DurationTrackData
import app.belnoro.TrackSource

import app.extensions.layoutInflater
import app.extensions.setThrottledClickListener

import app.media.gallery.DurationFormatter
import app.media.gallery.TrackValidationResult
import app.media.gallery.TrackValidator

import app.media2.ImageLoader

import app.ui.BaseViewHolder

import garnerex.R

import com.airbnb.lottie.LottieAnimationView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GarneRexAdapter(
    val imageLoader: ImageLoader,
    private val actionCallback: TrackActionListener,
    private val durationFormatter: DurationFormatter,
    private val trackDataValidator: TrackValidator,
    private val minTrackDurationMs: Long
) : ListAdapter<ChosenItem, BaseViewHolder<out ChosenItem>>(diffCallback) {

    /**
     * Stable ids let RecyclerView match rows across data changes by the value getItemId returns.
     */
    init {
        setHasStableIds(true)
    }

    override fun onBindViewHolder(holder: BaseViewHolder<out ChosenItem>, position: Int) {
        val data = currentList[position]
        // The unchecked cast lets bind take the item; it relies on getItemViewType having paired
        // this position with a holder of the matching subtype.
        holder as BaseViewHolder<ChosenItem>
        holder.bind(data)
    }

    /**
     * viewType is one of the companion constants returned by getItemViewType; any other value
     * throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<out ChosenItem> {
        val layoutInflater = parent.context.layoutInflater
        return when (viewType) {
            CAT_TYPE -> CategoryViewHolder(layoutInflater.inflate(R.layout.audio_category, parent, false))
            SELECTED_CAT_TYPE ->
                CategoryViewHolder(layoutInflater.inflate(R.layout.audio_category_selected, parent, false))
            TRACK_TYPE -> TrackViewHolder(layoutInflater.inflate(R.layout.audio_track, parent, false))
            else -> throw IllegalArgumentException("Unknown viewType")
        }
    }

    /**
     * Stops a pending duration check so its result cannot change the row after it is reused for
     * another track.
     */
    override fun onViewRecycled(holder: BaseViewHolder<out ChosenItem>) {
        super.onViewRecycled(holder)
        if (holder is TrackViewHolder) {
            holder.cancelValidation()
        }
    }

    /**
     * The id follows the item's hashCode(), so the same item gives the same id on every call.
     */
    override fun getItemId(position: Int): Long = currentList[position].hashCode().toLong()

    /**
     * When isNotTracks() returns false the category uses the selected layout; otherwise it uses
     * the plain one.
     */
    override fun getItemViewType(position: Int): Int = when (val item = currentList[position]) {
        is CategoryItem -> if (!item.trackCategory.isNotTracks()) SELECTED_CAT_TYPE else CAT_TYPE
        is TrackItem -> TRACK_TYPE
    }

    interface TrackActionListener {

        fun onCategorySelected(category: CategoryItem)
        fun onTrackPlayClick(track: TrackItem)
        fun onLocalTrackSelected(track: TrackItem)
        fun onRemoteTrackSelected(track: TrackItem)
        fun onTrackCancelClick(track: TrackItem)
        fun onSeekStarted()
        fun onSeekPositionChanged(position: Long)
        fun onSeekStopped()
    }

    /**
     * The click listener is set up once, before any bind, and reads the item from the view tag.
     * Before the first bind the tag is not a CategoryItem, so a click does nothing.
     */
    inner class CategoryViewHolder(itemView: View) : BaseViewHolder<CategoryItem>(itemView) {

        init {

            itemView.setThrottledClickListener {

                (itemView.tag as? CategoryItem)
                    ?.let(actionCallback::onCategorySelected)
            }
        }

        override fun bind(data: CategoryItem) {

            itemView.setTag(data)
            itemView.findViewById<ImageView>(R.id.categoryImageView).apply {

                // The placeholder drawable is passed for the loader to show in place of the
                // category image.
                imageLoader.loadImage(this, data.trackCategory.imageUri, R.drawable.audio_category_placeholder)
            }
            itemView.findViewById<TextView>(R.id.categoryTitle)
                .apply { text = data.trackCategory.title }
        }
    }

    inner class TrackViewHolder(itemView: View) : BaseViewHolder<TrackItem>(itemView) {

        /**
         * Holds the scope of the current validation so the next bind or a recycle can cancel it.
         */
        private var validationScope: CoroutineScope? = null

        private fun setSeekBarVisibility(isPlaying: Boolean) {

            itemView.isActivated = isPlaying
            itemView.findViewById<AppCompatSeekBar>(R.id.trackSeekBar)
                .visibility = if (isPlaying) View.VISIBLE else View.GONE
        }

        private fun setDownloadState(isDownloading: Boolean) {

            itemView.findViewById<TextView>(R.id.trackUseBtn)
                .visibility = if (isDownloading) View.GONE else View.VISIBLE
            itemView.findViewById<ImageView>(R.id.trackDownloadingCancelButton)
                .visibility = if (isDownloading) View.VISIBLE else View.GONE
            itemView.findViewById<LottieAnimationView>(R.id.trackDownloadingAnimationView)
                .apply {

                    visibility = if (isDownloading) View.VISIBLE else View.GONE
                    if (isDownloading) playAnimation() else cancelAnimation()
                }
        }

        /**
         * Passing false marks the track unusable: the error image shows, the duration and use
         * button hide, and the row fades to 40% alpha.
         */
        private fun setDetailsVisible(isVisible: Boolean) {

            itemView.findViewById<TextView>(R.id.trackDuration)
                .visibility = if (isVisible) View.VISIBLE else View.GONE
            itemView.findViewById<ImageView>(R.id.trackErrorImage)
                .visibility = if (isVisible) View.GONE else View.VISIBLE
            itemView.findViewById<TextView>(R.id.trackUseBtn)
                .visibility = if (isVisible) View.VISIBLE else View.GONE

            itemView.findViewById<ConstraintLayout>(R.id.trackRoot)
                .alpha = if (isVisible) 1f else .4f
        }

        init {

            bindClickListeners()
        }

        private fun performTrackValidation(trackData: DurationTrackData) {

            // Cancelling first makes sure that only the check for the most recently bound track
            // can update the view.
            validationScope?.cancel()
            validationScope = CoroutineScope(Dispatchers.Main)
                .apply {

                    launch {

                        // Only local tracks need a duration check; it runs off the main thread
                        val isValid = withContext(Dispatchers.IO) {
                            // Remote tracks count as valid without a check; a local track is valid
                            // only when the validator returns ACCEPTABLE.
                            trackData.source != TrackSource.LOCAL ||
                                trackDataValidator.validate(trackData.uri, minTrackDurationMs) ==
                                TrackValidationResult.ACCEPTABLE
                        }
                        // This runs back on the main dispatcher, so the view changes happen on the
                        // UI thread.
                        setDetailsVisible(isValid)
                    }
                }
        }

        private fun bindClickListeners() {

            itemView.findViewById<TextView>(R.id.trackUseBtn)
                .setThrottledClickListener {

                    (itemView.tag as? TrackItem)
                        ?.let {

                            // Sources other than LOCAL and REMOTE are ignored, so the use button
                            // does nothing for them.
                            when (it.track.source) {
                                TrackSource.LOCAL -> actionCallback.onLocalTrackSelected(it)
                                TrackSource.REMOTE -> actionCallback.onRemoteTrackSelected(it)
                                else -> {}
                            }
                        }
                }

            itemView.setThrottledClickListener {

                (itemView.tag as? TrackItem)
                    ?.let(actionCallback::onTrackPlayClick)
            }

            itemView.findViewById<AppCompatSeekBar>(R.id.trackSeekBar)
                .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

                        // Only drags by the user are reported; progress set from code, such as
                        // setDownloadProgress, is not passed back to the listener.
                        if (fromUser) {

                            actionCallback.onSeekPositionChanged(progress.toLong())
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {

                        actionCallback.onSeekStarted()
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {

                        actionCallback.onSeekStopped()
                    }
                })

            itemView.findViewById<ImageView>(R.id.trackDownloadingCancelButton)
                .setThrottledClickListener {

                    (itemView.tag as? TrackItem)
                        ?.let(actionCallback::onTrackCancelClick)
                }
        }

        private fun bindTrackInfo(item: TrackItem) {

            itemView.setTag(item)
            itemView.findViewById<TextView>(R.id.trackUseBtn)
                .setTag(item.track)
            itemView.findViewById<TextView>(R.id.trackTitle)
                .apply { text = item.track.title }
            itemView.findViewById<TextView>(R.id.trackDuration)
                .apply { text = durationFormatter.format(item.track.durationMs) }
        }

        override fun bind(data: TrackItem) {

            // The seek bar is shown only while the track plays. Its max is the track length in
            // milliseconds, so progress values use the same scale.
            itemView.isActivated = data.isPlaying
            itemView.findViewById<AppCompatSeekBar>(R.id.trackSeekBar)
                .apply {

                    visibility = if (data.isPlaying) View.VISIBLE else View.GONE
                    max = data.track.durationMs.toInt()
                }

            bindTrackInfo(data)
            // Resetting details to visible first clears any faded or error state left from an
            // earlier track in this recycled view.
            setDetailsVisible(true)
            setSeekBarVisibility(data.isPlaying)
            // This comes after setDetailsVisible(true) so that, while a download runs, the use
            // button is hidden again and the cancel button takes its place.
            setDownloadState(data.isDownloading)

            // Validation runs only for idle rows. A downloading or playing row keeps its details
            // visible, and any earlier check keeps running unless the row is recycled.
            if (!data.isDownloading && !data.isPlaying) {

                performTrackValidation(data.track)
            }
        }

        /**
         * Called from onViewRecycled; setting the scope to null means the next bind starts a new
         * one.
         */
        fun cancelValidation() {

            validationScope?.cancel()
            validationScope = null
        }

        /**
         * Writes straight onto the track seek bar, whose max bind sets to the track duration.
         */
        fun setDownloadProgress(progress: Long) {

            itemView.findViewById<AppCompatSeekBar>(R.id.trackSeekBar)
                .progress = progress.toInt()
        }
    }

    companion object {

        /**
         * View type ids shared by getItemViewType and onCreateViewHolder.
         */
        private const val CAT_TYPE = 3
        private const val SELECTED_CAT_TYPE = 2
        private const val TRACK_TYPE = 1
    }
}
