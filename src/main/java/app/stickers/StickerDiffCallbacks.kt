/*
 * Compares sticker states for list diffing: items match only when they are the same instance, and
 * contents match by equals.
 */
package app.stickers

import androidx.recyclerview.widget.DiffUtil

val stickerDiffCallback: DiffUtil.ItemCallback<StickerState> =
    object : DiffUtil.ItemCallback<StickerState>() {
        override fun areItemsTheSame(
            oldItem: StickerState,
            newItem: StickerState
        ) = oldItem === newItem

        override fun areContentsTheSame(
            oldItem: StickerState,
            newItem: StickerState
        ) = oldItem == newItem
    }
