/*
 * Scroll-down transition: the shared scroll shader driven along direction (0, -1) over the
 * drawable's durationSec.
 */
package com.fenriro.sdk.effects.ve.transitions.scrolldown

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.effects.ve.transitions.BaseTransitionEffectDrawable
import com.fenriro.sdk.effects.ve.transitions.SCROLL_SHADER
import com.fenriro.sdk.effects.ve.transitions.TransitionRenderer

class ScrollDownTransitionDrawable(durationSec: Float) : BaseTransitionEffectDrawable(durationSec) {
    /**
     * At progress 0.25 the offset is (0, -0.5); at the cut, offset y flips from -1 to +1 frame,
     * which fract wraps to the same picture.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer =
        TransitionRenderer(SCROLL_SHADER, durationSec, 0f, -1f, drawSize)
}
