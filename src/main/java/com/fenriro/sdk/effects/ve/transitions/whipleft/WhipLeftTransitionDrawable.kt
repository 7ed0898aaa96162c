/*
 * Whip-left transition: the shared whip shader driven along (-1, 0) over the drawable's
 * durationSec.
 */
package com.fenriro.sdk.effects.ve.transitions.whipleft

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.effects.ve.transitions.BaseTransitionEffectDrawable
import com.fenriro.sdk.effects.ve.transitions.WHIP_SHADER
import com.fenriro.sdk.effects.ve.transitions.TransitionRenderer

class WhipLeftTransitionDrawable(durationSec: Float) : BaseTransitionEffectDrawable(durationSec) {
    /**
     * At progress 0.25 the offset is (-0.5, 0) and blur is 0.1; at the cut the eight samples
     * spread up to 0.175 frame.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer =
        TransitionRenderer(WHIP_SHADER, durationSec, -1f, 0f, drawSize)
}
