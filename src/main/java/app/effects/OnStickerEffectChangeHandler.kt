package app.effects

import app.editor.StickerParams

/**
 * Receives the sticker picked in the sticker sheet.
 */
interface OnStickerEffectChangeHandler {
    fun onStickerSelected(params: StickerParams)
}
