/*
 * Diffs transition rows: two rows are the same item when their providers share the same clazz, and
 * unchanged while their checked flag is equal.
 */
package app.transitions

import androidx.recyclerview.widget.DiffUtil

import app.media.gallery.CheckableData

import com.fenriro.sdk.core.effects.EffectInfo2
import com.fenriro.sdk.effects.ve.transitions.TransitionEffectProvider

internal object TransitionDiffCallbacks {
    val diffCallback = object : DiffUtil.ItemCallback<CheckableData<TransitionEffectProvider<EffectInfo2>>>() {
        override fun areContentsTheSame(oldItem: CheckableData<TransitionEffectProvider<EffectInfo2>>, newItem: CheckableData<TransitionEffectProvider<EffectInfo2>>): Boolean {
            // Only checked is compared, so a provider of the same clazz with a different title or
            // thumbnail does not rebind the row.
            return oldItem.checked == newItem.checked
        }

        override fun areItemsTheSame(oldItem: CheckableData<TransitionEffectProvider<EffectInfo2>>, newItem: CheckableData<TransitionEffectProvider<EffectInfo2>>): Boolean {
            return oldItem.data.clazz == newItem.data.clazz
        }

    }
}
