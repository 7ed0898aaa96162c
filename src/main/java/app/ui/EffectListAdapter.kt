/*
 * Shows CheckableArEffect items in a RecyclerView list diffed by DIFF_CALLBACK, inflating
 * effectLayoutId for each row. Each holder stores its bound item in the row's tag, so a click acts
 * on the item bound most recently. bind picks a preview Uri, loads it through previewLoader or
 * shows an empty-state image, and shows download state only for effects whose uri is a network
 * URL. Clicks go to the EffectClickListener passed to setCallback. That listener is captured when
 * holders are created, so setCallback must run before rows are inflated to reach every holder.
 */
package app.ui

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import androidx.core.net.toUri
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.extensions.layoutInflater
import app.media2.ImageLoader
import com.airbnb.lottie.LottieAnimationView
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.ui.widget.BorderedImageView
import com.fenriro.sdk.core.ui.widget.CheckableArEffectView
import java.io.File

class EffectListAdapter(private val effectLayoutId: Int) :
    ListAdapter<CheckableArEffect, EffectListAdapter.EffectViewHolder>(DIFF_CALLBACK) {

    private var callback: EffectClickListener? = null

    var previewLoader: ImageLoader? = null

    /**
     * Takes the type id from the first item only; an empty list yields null.
     */
    val selectedTypeId: Int?
        get() = if (currentList.isEmpty()) null else currentList[0].arEffect.typeId

    init {
        // Stable ids come from getItemId below, which lets RecyclerView keep views matched to
        // items across updates.
        setHasStableIds(true)
    }

    fun clearItems() {
        submitList(emptyList())
    }

    fun setCallback(listener: EffectClickListener?) {
        callback = listener
    }

    fun findSelectedEffect(): CheckableArEffect? {
        return currentList.firstOrNull { it.checked }
    }

    fun hasSelectedUri(): Boolean {
        val selected = findSelectedEffect()
        // False when nothing is checked or when the checked item's uri is null or empty.
        return !selected?.arEffect?.uri.isNullOrEmpty()
    }

    /**
     * The id is the item's hashCode, so it follows however CheckableArEffect defines hashCode, and
     * equal items get the same id.
     */
    override fun getItemId(position: Int): Long = getItem(position).hashCode().toLong()

    override fun onBindViewHolder(holder: EffectViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EffectViewHolder {
        val view = parent.context.layoutInflater.inflate(effectLayoutId, parent, false)
        return EffectViewHolder(view, callback)
    }

    interface EffectClickListener {
        fun onEffectClicked(effect: CheckableArEffect)

        fun onEffectClickedAt(effect: CheckableArEffect?, position: Int)
    }

    inner class EffectViewHolder(
        view: View,
        callback: EffectClickListener?
    ) : RecyclerView.ViewHolder(view) {

        /**
         * The inflated root must be a CheckableArEffectView, or this cast throws
         * ClassCastException when the holder is created.
         */
        private val effectView: CheckableArEffectView = view as CheckableArEffectView

        val containerView: View
            get() = itemView

        fun bind(checkableArEffect: CheckableArEffect) {
            // The click listener set in init reads the item back from this tag.
            containerView.tag = checkableArEffect

            // Network URLs are used as they are. Otherwise typeId 1000 parses preview as a Uri
            // string and 1001 treats it as a file path. Any other type, or a null preview, gives
            // Uri.EMPTY. For example, preview a/b.png with typeId 1001 becomes a file Uri, while
            // with typeId 5 it becomes Uri.EMPTY.
            val previewUri = when {
                URLUtil.isNetworkUrl(checkableArEffect.arEffect.preview) ->
                    checkableArEffect.arEffect.preview?.toUri() ?: Uri.EMPTY
                else -> checkableArEffect.arEffect.preview?.let { preview ->
                    when (checkableArEffect.arEffect.typeId) {
                        1000 -> preview.toUri()
                        1001 -> Uri.fromFile(File(preview))
                        else -> Uri.EMPTY
                    }
                } ?: Uri.EMPTY
            }

            // Uri.EMPTY means there is no preview, so the empty drawable is set directly instead
            // of going through the loader.
            if (previewUri != Uri.EMPTY) {
                previewLoader?.loadThumbnail(
                    containerView.findViewById<BorderedImageView>(R.id.effectImageView),
                    previewUri,
                    R.drawable.effect_preview_placeholder,
                    R.drawable.effect_preview_error
                )
            } else {
                containerView.findViewById<BorderedImageView>(R.id.effectImageView)
                    .setImageResource(R.drawable.effect_preview_empty)
            }

            effectView.setEffect(checkableArEffect)
            effectView.animateScale()

            // Only network-URL effects show download state. While downloading, the animation is
            // shown and played and the button is hidden. Otherwise the animation is cancelled and
            // the button is shown. Local effects hide both.
            if (URLUtil.isNetworkUrl(checkableArEffect.arEffect.uri)) {
                effectView.findViewById<LottieAnimationView>(R.id.downloadingAnimationView).visibility =
                    if (checkableArEffect.isDownloading) View.VISIBLE else View.GONE
                if (checkableArEffect.isDownloading) {
                    effectView.findViewById<LottieAnimationView>(R.id.downloadingAnimationView)
                        .playAnimation()
                    effectView.findViewById<ImageView>(R.id.effectDownloadBtn).visibility = View.GONE
                } else {
                    effectView.findViewById<LottieAnimationView>(R.id.downloadingAnimationView)
                        .cancelAnimation()
                    effectView.findViewById<ImageView>(R.id.effectDownloadBtn).visibility = View.VISIBLE
                }
            } else {
                effectView.findViewById<ImageView>(R.id.effectDownloadBtn).visibility = View.GONE
                effectView.findViewById<LottieAnimationView>(R.id.downloadingAnimationView).visibility =
                    View.GONE
                effectView.findViewById<LottieAnimationView>(R.id.downloadingAnimationView)
                    .cancelAnimation()
            }
        }

        init {
            // Network-URL effects always report through onEffectClickedAt with the adapter
            // position. Other effects report through onEffectClicked unless they are both checked
            // and uncheckable. Nothing fires while the tag holds no CheckableArEffect, as before
            // the first bind.
            effectView.setOnClickListener {
                val selected = containerView.tag as? CheckableArEffect
                if (selected != null) {
                    if (URLUtil.isNetworkUrl(selected.arEffect.uri)) {
                        callback?.onEffectClickedAt(selected, bindingAdapterPosition)
                    } else if (!selected.checked || !selected.uncheckable) {
                        callback?.onEffectClicked(selected)
                    }
                }
            }
        }
    }
}
