/*
 * Fade transition: wraps the shared fade shader in a TransitionRenderer that runs for the
 * drawable's durationSec.
 */
package com.fenriro.sdk.effects.ve.transitions.fade

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.effects.ve.transitions.BaseTransitionEffectDrawable
import com.fenriro.sdk.effects.ve.transitions.FADE_SHADER
import com.fenriro.sdk.effects.ve.transitions.TransitionRenderer

class FadeTransitionDrawable(durationSec: Float) : BaseTransitionEffectDrawable(durationSec) {
    /**
     * Direction stays (0, 0) because the fade shader never reads uDirection; at progress 0.25 dark
     * is 0.5, which halves the colour.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer =
        TransitionRenderer(FADE_SHADER, durationSec, 0f, 0f, drawSize)
}
