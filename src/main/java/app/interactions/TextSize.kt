/*
 * Picks a text size and padding pair by text length: the first entry whose lengthBorder is at
 * least the length wins.
 */
package app.interactions

import androidx.annotation.DimenRes
import resources.Dimens

enum class TextSize(val lengthBorder: Int, @DimenRes val textSizeResId: Int,
    @DimenRes val paddingResId: Int) {
    SIZE1(16, Dimens.interactionTextSize1, Dimens.interactionTextPadding1),
    SIZE2(22, Dimens.interactionTextSize2, Dimens.interactionTextPadding2),
    SIZE3(30, Dimens.interactionTextSize3, Dimens.interactionTextPadding3),
    SIZE4(40, Dimens.interactionTextSize4, Dimens.interactionTextPadding4);

    companion object {
        /**
         * E.g. 20 chars gives SIZE2 and 35 gives SIZE4; empty text gives SIZE1, and null text or
         * more than 40 chars also falls back to SIZE1.
         */
        fun pickForText(text: CharSequence?): TextSize {
            return when {
                text != null && text.length <= SIZE1.lengthBorder -> SIZE1
                text != null && text.length <= SIZE2.lengthBorder -> SIZE2
                text != null && text.length <= SIZE3.lengthBorder -> SIZE3
                text != null && text.length <= SIZE4.lengthBorder -> SIZE4
                else -> SIZE1
            }
        }
    }
}
