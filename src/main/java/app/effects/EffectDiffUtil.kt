package app.effects

import androidx.recyclerview.widget.DiffUtil
import com.fenriro.sdk.core.effects.Effect

object EffectDiffUtil {
    val diffCallback: DiffUtil.ItemCallback<Effect>
        get() = DIFF_CALLBACK

    private val DIFF_CALLBACK: EffectDiffCallback = EffectDiffCallback()

    class EffectDiffCallback : DiffUtil.ItemCallback<Effect>() {

        // Items are matched by equals. Contents compare only path and title, so other changes do not
        // rebind.
        override fun areItemsTheSame(oldItem: Effect, newItem: Effect): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: Effect, newItem: Effect): Boolean {
            return oldItem.path == newItem.path && oldItem.title == newItem.title
        }
    }
}
