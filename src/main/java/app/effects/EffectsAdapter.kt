/*
 * Shows effects in a RecyclerView through ListAdapter, choosing a layout and a holder from each
 * effect's typeId. Both holders bind the effect into an ActionableEffectView, load its preview
 * through the adapter's imageLoader and attach an action callback. The downloadable holder also
 * sets the download button and the animated indicator. actionCallback is captured when a holder is
 * created, while imageLoader is read on every bind.
 */
package app.effects

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.ListAdapter
import callback.EffectCallback as EffectActionCallback
import app.extensions.layoutInflater
import app.media2.ImageLoader
import app.resources.DrawableRes
import app.resources.EditorIds
import app.resources.LayoutIds
import app.ui.BaseViewHolder
import com.airbnb.lottie.LottieAnimationView
import com.fenriro.sdk.core.effects.Effect
import com.fenriro.sdk.core.effects.isNetworkEffect
import com.fenriro.sdk.core.ui.widget.BorderedImageView
import com.fenriro.sdk.veui.ui.widget.ActionableEffectView

/**
 * The view type comes from each item's typeId; an unlisted value makes onCreateViewHolder throw.
 */
class EffectsAdapter :
    ListAdapter<Effect, BaseViewHolder<Effect>>(EffectDiffUtil.diffCallback) {

    /**
     * Read by the inner holders on each bind; while it is null, no preview is loaded.
     */
    var imageLoader: ImageLoader? = null
    /**
     * Copied into each holder when it is created, so holders that already exist keep the earlier
     * value.
     */
    var actionCallback: EffectActionCallback? = null

    fun refresh() {
        // Empties the list and then also invalidates every bound view.
        submitList(emptyList())
        notifyDataSetChanged()
    }

    /**
     * The effect's typeId is used as the view type, which picks the branch in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int = currentList[position].typeId

    override fun onBindViewHolder(holder: BaseViewHolder<Effect>, position: Int) {
        holder.bind(currentList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Effect> {
        // 2001 and 2002 share EffectViewHolder but inflate different layouts; 1001 gets the
        // downloadable holder.
        return when (viewType) {
            2001 -> {
                val view = parent.context.layoutInflater.inflate(LayoutIds.l, parent, false)

                EffectViewHolder(
                    view,
                    actionCallback
                )
            }
            1001 -> {
                val view = parent.context.layoutInflater.inflate(LayoutIds.j, parent, false)

                DownloadableEffectViewHolder(
                    view,
                    actionCallback
                )
            }
            2002 -> {
                val view = parent.context.layoutInflater.inflate(LayoutIds.k, parent, false)

                EffectViewHolder(
                    view,
                    actionCallback
                )
            }
            else -> throw IllegalArgumentException("Unknown view type")
        }
    }

    /**
     * Declared inner so it can read the adapter's imageLoader; the inflated root must be an
     * ActionableEffectView, or the cast below throws.
     */
    inner class EffectViewHolder(
        view: View,
        private val actionCallback: EffectActionCallback?
    ) :
        BaseViewHolder<Effect>(view) {
        private val effectView: ActionableEffectView = view as ActionableEffectView

        override fun bind(data: Effect) {
            with(effectView) {
                setEffect(data)

                // Only loads an image when previewUri is non-null.
                data.previewUri?.let {
                    imageLoader?.loadImage(
                        view = findViewById<BorderedImageView>(EditorIds.G0),
                        uri = it,
                        placeholderRes = DrawableRes.b,
                        errorPlaceholderRes = DrawableRes.a
                    )
                }

                // Set again on every bind, so a recycled view takes this holder's callback.
                callback = actionCallback
            }
        }
    }

    /**
     * Binds like EffectViewHolder and then adds the download controls.
     */
    inner class DownloadableEffectViewHolder(
        view: View,
        private val actionCallback: EffectActionCallback?
    ) :
        BaseViewHolder<Effect>(view) {
        private val effectView: ActionableEffectView = view as ActionableEffectView

        override fun bind(data: Effect) {
            effectView.apply {
                setEffect(data)

                data.previewUri?.let {
                    imageLoader?.loadImage(
                        view = findViewById<BorderedImageView>(EditorIds.G0),
                        uri = it,
                        placeholderRes = DrawableRes.b,
                        errorPlaceholderRes = DrawableRes.a
                    )
                }

                callback = actionCallback

                // When data.isNetworkEffect holds, isDownloading picks between a playing indicator and a visible
                // button; otherwise both are hidden.
                if (data.isNetworkEffect) {
                    val downloadIndicator = findViewById<LottieAnimationView>(EditorIds.j)
                    // The indicator's visibility and its animation both follow isDownloading, so
                    // the animation plays only while the indicator is visible, and the button
                    // takes the opposite state.
                    downloadIndicator.visibility =
                        if (data.isDownloading) View.VISIBLE else View.GONE

                    val downloadButton = findViewById<ImageView>(EditorIds.F0)

                    if (data.isDownloading) {
                        downloadIndicator.playAnimation()
                        downloadButton.visibility = View.GONE
                    } else {
                        downloadIndicator.cancelAnimation()
                        downloadButton.visibility = View.VISIBLE
                    }
                } else {
                    // Hiding both controls and cancelling the animation stops a recycled view that
                    // was showing a download from carrying that state over.
                    effectView.findViewById<ImageView>(EditorIds.F0).visibility = View.GONE
                    val downloadIndicator = findViewById<LottieAnimationView>(EditorIds.j)
                    downloadIndicator.visibility = View.GONE
                    downloadIndicator.cancelAnimation()
                }
            }
        }
    }
}
