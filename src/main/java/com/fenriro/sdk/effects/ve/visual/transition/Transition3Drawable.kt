package com.fenriro.sdk.effects.ve.visual.transition

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable

class Transition3Drawable : BaseVisualEffectDrawable() {

    /**
     * Builds a Transition3Renderer sized to the given draw area.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = Transition3Renderer(drawSize)
}
