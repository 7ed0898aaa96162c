/*
 * Spin transition: the shared spin shader run over the drawable's durationSec, with no direction
 * needed.
 */
package com.fenriro.sdk.effects.ve.transitions.spinright

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.effects.ve.transitions.BaseTransitionEffectDrawable
import com.fenriro.sdk.effects.ve.transitions.SPIN_SHADER
import com.fenriro.sdk.effects.ve.transitions.TransitionRenderer

class SpinTransitionDrawable(durationSec: Float) : BaseTransitionEffectDrawable(durationSec) {
    /**
     * Direction (0, 0) is never read; at progress 0.5 the scale is 2 and the angle π, giving a
     * half-size picture turned halfway.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer =
        TransitionRenderer(SPIN_SHADER, durationSec, 0f, 0f, drawSize)
}
