package app.effects

import app.editor.Sticker

/**
 * Receives the sticker picked in the sticker sheet.
 */
interface OnStickerEffectChangeHandler {
    fun onStickerSelected(sticker: Sticker)
}
