/*
 * Builds a HeatMapRenderer for the given draw size whenever the base drawable asks for this
 * effect's renderer.
 */
package com.fenriro.sdk.effects.ve.visual.heatmap

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable

internal class HeatMapDrawable : BaseVisualEffectDrawable() {

    override fun createEffectRenderer(drawSize: Size): EffectRenderer {
        return HeatMapRenderer(drawSize)
    }
}
