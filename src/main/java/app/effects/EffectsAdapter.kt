package app.effects

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.ListAdapter
import app.actions.EffectActionCallback
import app.extensions.layoutInflater
import app.media2.ImageLoader
import app.resources.DrawableRes
import app.resources.EditorIds
import app.resources.LayoutIds
import app.ui.BaseViewHolder
import com.airbnb.lottie.LottieAnimationView
import com.fenriro.sdk.core.effects.h_2
import com.fenriro.sdk.core.effects.j_2
import com.fenriro.sdk.core.ui.widget.BorderedImageView
import com.fenriro.sdk.veui.ui.widget.ActionableEffectView

/**
 * The view type comes from each item's h(); an unlisted value makes onCreateViewHolder throw.
 */
class EffectsAdapter :
    ListAdapter<h_2, BaseViewHolder<h_2>>(EffectDiffUtil.diffCallback) {

    /**
     * While null, thumbnails are not loaded.
     */
    var imageLoader: ImageLoader? = null
    var actionCallback: EffectActionCallback? = null

    fun refresh() {
        // Clears the list and forces a full redraw on top of the list diff.
        submitList(emptyList())
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int = currentList[position].h()

    override fun onBindViewHolder(holder: BaseViewHolder<h_2>, position: Int) {
        holder.bind(currentList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<h_2> {
        return when (viewType) {
            // 2001 and 2002 share one holder type but inflate different layouts.
            2001 -> {
                val view = parent.context.layoutInflater.inflate(LayoutIds.l, parent, false)

                // The callback is captured when the holder is created, so setting actionCallback
                // later affects only new holders.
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

    inner class EffectViewHolder(
        view: View,
        private val actionCallback: EffectActionCallback?
    ) :
        BaseViewHolder<h_2>(view) {
        /**
         * Throws if the layout root is not an ActionableEffectView.
         */
        private val effectView: ActionableEffectView = view as ActionableEffectView

        override fun bind(data: h_2) {
            with(effectView) {
                setEffect(data)

                // Only loads an image when e() is non-null.
                data.e()?.let {
                    imageLoader?.loadImage(
                        imageView = findViewById<BorderedImageView>(EditorIds.G0),
                        uri = it,
                        placeholderId = DrawableRes.b,
                        errorId = DrawableRes.a
                    )
                }

                setCallback(actionCallback)
            }
        }
    }

    inner class DownloadableEffectViewHolder(
        view: View,
        private val actionCallback: EffectActionCallback?
    ) :
        BaseViewHolder<h_2>(view) {
        private val effectView: ActionableEffectView = view as ActionableEffectView

        override fun bind(data: h_2) {
            effectView.apply {
                setEffect(data)

                data.e()?.let {
                    imageLoader?.loadImage(
                        imageView = findViewById<BorderedImageView>(EditorIds.G0),
                        uri = it,
                        placeholderId = DrawableRes.b,
                        errorId = DrawableRes.a
                    )
                }

                setCallback(actionCallback)

                // When j_2.b(data) holds, i() picks between a playing indicator and a visible
                // button; otherwise both are hidden.
                if (j_2.b(data)) {
                    val downloadIndicator = findViewById<LottieAnimationView>(EditorIds.j)
                    downloadIndicator.visibility =
                        if (data.i()) View.VISIBLE else View.GONE

                    val downloadButton = findViewById<ImageView>(EditorIds.F0)

                    if (data.i()) {
                        downloadIndicator.playAnimation()
                        downloadButton.visibility = View.GONE
                    } else {
                        downloadIndicator.cancelAnimation()
                        downloadButton.visibility = View.VISIBLE
                    }
                } else {
                    effectView.findViewById<ImageView>(EditorIds.F0).visibility = View.GONE
                    val downloadIndicator = findViewById<LottieAnimationView>(EditorIds.j)
                    downloadIndicator.visibility = View.GONE
                    // Stops the animation so a recycled view does not keep playing it.
                    downloadIndicator.cancelAnimation()
                }
            }
        }
    }
}
