/*
 * Builds a DSLRKaleidoscopeRenderer for the given draw size whenever the base drawable asks for
 * this effect's renderer.
 */
package com.fenriro.sdk.effects.ve.visual.kaleidoscope

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable

internal class DSLRKaleidoscopeDrawable : BaseVisualEffectDrawable() {

    override fun createEffectRenderer(drawSize: Size): EffectRenderer {
        return DSLRKaleidoscopeRenderer(drawSize)
    }
}
