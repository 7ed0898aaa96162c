/*
 * Shows transition effects as thumbnail rows with an optional title and reports the tapped
 * provider through onTransitionSelected. Each holder attaches its click listener once, when it is
 * created; bind then stores the current provider in the clickable container's tag, so a recycled
 * row reports the provider it now shows. A checked item marks both the frame and the title as
 * activated. Rows are diffed with TransitionDiffCallbacks and keep the stable ids that getItemId
 * gives.
 */
package app.transitions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.ListAdapter

import app.extensions.setThrottledClickListener as setOnClickListenerThrottled
import app.media.gallery.CheckableData
import app.ui.BaseViewHolder

import com.fenriro.sdk.core.effects.EffectInfo2
import com.fenriro.sdk.effects.ve.transitions.TransitionEffectProvider

import resources.EditorIds
import resources.LayoutIds

class TransitionsAdapter(private val onTransitionSelected: (TransitionEffectProvider<EffectInfo2>) -> Unit) : ListAdapter<CheckableData<TransitionEffectProvider<EffectInfo2>>, BaseViewHolder<CheckableData<TransitionEffectProvider<EffectInfo2>>>>(TransitionDiffCallbacks.diffCallback) {

    init {
        // Item ids come from getItemId, which widens the hash code of the item's provider
        // to Long.
        setHasStableIds(true)
    }

    override fun onBindViewHolder(holder: BaseViewHolder<CheckableData<TransitionEffectProvider<EffectInfo2>>>, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<CheckableData<TransitionEffectProvider<EffectInfo2>>> {
        val view = LayoutInflater.from(parent.context).inflate(LayoutIds.transitionItem, parent, false)
        return TransitionViewHolder(view)
    }

    override fun getItemId(position: Int): Long {
        return getItem(position).data.hashCode().toLong()
    }

    inner class TransitionViewHolder(itemView: View) : BaseViewHolder<CheckableData<TransitionEffectProvider<EffectInfo2>>>(itemView) {

        /**
         * Runs once per holder, before any bind, so the listener cannot capture item data and must
         * read the tag instead.
         */
        init {
            itemView.findViewById<LinearLayout>(EditorIds.transitionParent).setOnClickListenerThrottled {
                // the provider is read from the tag set in bind()
                (it.tag as? TransitionEffectProvider<EffectInfo2>)?.let {
                    onTransitionSelected(it)
                }
            }
        }

        override fun bind(data: CheckableData<TransitionEffectProvider<EffectInfo2>>): Unit = with(itemView) {
            findViewById<FrameLayout>(EditorIds.transitionItemFrame).apply {
                isActivated = data.checked
            }
            val provider = data.data
            findViewById<AppCompatImageView>(EditorIds.transitionItemThumb).apply {
                setImageResource(provider.thumbRes)
            }
            findViewById<TextView>(EditorIds.transitionItemTitle).apply {
                // A titleRes of 0 means no title: the view is hidden and the text from an earlier
                // bind is left in place, out of sight.
                visibility = if (provider.titleRes != 0) View.VISIBLE else View.GONE
                isActivated = data.checked
                if (provider.titleRes != 0) {
                    setText(provider.titleRes)
                }
            }
            findViewById<LinearLayout>(EditorIds.transitionParent).apply {
                // read back by the click listener
                tag = provider
            }
        }
    }
}
