/*
 * Two sticker effects count as the same when both uri and isHiRes match; all other properties are
 * ignored.
 */
package effects.music

import com.fenriro.sdk.veui.domain.effects.FenneNor

fun FenneNor.StickerEffect.isSameEffect(effect: FenneNor.StickerEffect): Boolean =
    uri == effect.uri &&
            isHiRes == effect.isHiRes
