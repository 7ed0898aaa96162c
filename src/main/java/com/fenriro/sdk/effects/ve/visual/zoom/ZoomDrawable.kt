/*
 * ZoomDrawable makes a ZoomRenderer per draw size, whose shader divides the offset from the centre
 * by scale = 1 + 0.25 * |sin(4.712 * iTime)|, which repeats every 3.14159 / 4.712 ≈ 0.667 s. At
 * scale 1.25 a pixel at 0.9 samples 0.5 + 0.4 / 1.25 = 0.82, so the picture grows.
 */
package com.fenriro.sdk.effects.ve.visual.zoom

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.ShaderEffect
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable
import com.fenriro.sdk.effects.ve.visual.VISUAL_FRAGMENT_HEADER
import com.fenriro.sdk.effects.ve.visual.VISUAL_VERTEX_SHADER

internal class ZoomDrawable : BaseVisualEffectDrawable() {
    /**
     * Each call builds a fresh renderer for the given size.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = ZoomRenderer(drawSize)
}

/**
 * Zoom: the picture pulses towards its centre, up to 25% larger, three times every two seconds.
 */
internal class ZoomRenderer(drawSize: Size) : ShaderEffect(
    vertexShaderCode = VISUAL_VERTEX_SHADER,
    fragmentShaderCode = VISUAL_FRAGMENT_HEADER + """
    void main()
    {
        float scale = 1.0 + 0.25 * abs(sin(iTime * 4.712));
        frag_color = texture(iChannel0, 0.5 + (texCoordVarying - 0.5) / scale);
    }
""",
    drawSize = drawSize
)
