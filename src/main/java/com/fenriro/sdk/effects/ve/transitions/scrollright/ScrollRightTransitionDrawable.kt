/*
 * Scroll-right transition: the shared scroll shader driven along direction (1, 0) over the
 * drawable's durationSec.
 */
package com.fenriro.sdk.effects.ve.transitions.scrollright

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.effects.ve.transitions.BaseTransitionEffectDrawable
import com.fenriro.sdk.effects.ve.transitions.SCROLL_SHADER
import com.fenriro.sdk.effects.ve.transitions.TransitionRenderer

class ScrollRightTransitionDrawable(durationSec: Float) : BaseTransitionEffectDrawable(durationSec) {
    /**
     * At progress 0.25 the offset is (0.5, 0); at the cut, offset x flips from +1 to -1 frame,
     * which fract wraps to the same picture.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer =
        TransitionRenderer(SCROLL_SHADER, durationSec, 1f, 0f, drawSize)
}
