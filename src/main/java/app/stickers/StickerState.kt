/*
 * List entries are a Loading marker or a loaded sticker; Success equality compares stickers, and
 * hashCode depends only on the subclass.
 */
package app.stickers

import app.editor.Sticker

sealed class StickerState {
    object Loading : StickerState()
    data class Success(val sticker: Sticker) : StickerState()

    override fun equals(other: Any?): Boolean = when (this) {
        is Success -> other is Success && sticker == other.sticker
        is Loading -> other is Loading
    }

    override fun hashCode(): Int = javaClass.hashCode()
}
