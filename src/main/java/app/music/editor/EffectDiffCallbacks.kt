/*
 * Supplies the DiffUtil item callback for equalizer lists: items match by effect provider and
 * title, and their contents match by full equality.
 */
package app.music.editor

import androidx.recyclerview.widget.DiffUtil
import app.music.model.EqualizerItem

internal object EffectDiffCallbacks {

    private class EffectDiffCallback : DiffUtil.ItemCallback<EqualizerItem>() {
        override fun areItemsTheSame(oldItem: EqualizerItem, newItem: EqualizerItem): Boolean {
            return oldItem.effectData.effect.provider == newItem.effectData.effect.provider
                    && oldItem.effectData.effect.title == newItem.effectData.effect.title
        }

        /**
         * When this equality fails for a matched item, the adapter rebinds its row instead of
         * moving or replacing it.
         */
        override fun areContentsTheSame(oldItem: EqualizerItem, newItem: EqualizerItem) =
            oldItem == newItem
    }

    val diffCallback: DiffUtil.ItemCallback<EqualizerItem> = EffectDiffCallback()
}
