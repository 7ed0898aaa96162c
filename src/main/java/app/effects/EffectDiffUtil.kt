package app.effects

import androidx.recyclerview.widget.DiffUtil
import com.fenriro.sdk.core.effects.h_2

object EffectDiffUtil {
    val diffCallback: DiffUtil.ItemCallback<h_2>
        get() = DIFF_CALLBACK

    private val DIFF_CALLBACK: EffectDiffCallback = EffectDiffCallback()

    class EffectDiffCallback : DiffUtil.ItemCallback<h_2>() {

        // Items are matched by equals. Contents compare only d() and g(), so other changes do not
        // rebind.
        override fun areItemsTheSame(oldItem: h_2, newItem: h_2): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: h_2, newItem: h_2): Boolean {
            return oldItem.d() == newItem.d() && oldItem.g() == newItem.g()
        }
    }
}
