/*
 * Pulsing pixelation: the renderer snaps each pixel to the centre of a square cell, using the +
 * 0.5 term, and sizes the cell in pixels from iResolution and iTime.
 */
package com.fenriro.sdk.effects.ve.visual.pixel

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.ShaderEffect
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable
import com.fenriro.sdk.effects.ve.visual.VISUAL_FRAGMENT_HEADER
import com.fenriro.sdk.effects.ve.visual.VISUAL_VERTEX_SHADER

internal class PixelDynamicDrawable : BaseVisualEffectDrawable() {
    /**
     * The cell is 4 pixels at time 0 and 40 near 1.05 s, repeating every 2.09 s; at 40 pixels, a
     * 1080-pixel-wide frame has 27 cells across.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = PixelDynamicRenderer(drawSize)
}

/**
 * Dynamic pixels: the frame is drawn in square cells whose size swings between 4 and 40 pixels with time.
 */
internal class PixelDynamicRenderer(drawSize: Size) : ShaderEffect(
    vertexShaderCode = VISUAL_VERTEX_SHADER,
    fragmentShaderCode = VISUAL_FRAGMENT_HEADER + """
    void main()
    {
        float cell = 4.0 + 36.0 * abs(sin(iTime * 1.5));
        vec2 cells = iResolution / cell;
        vec2 uv = (floor(texCoordVarying * cells) + 0.5) / cells;
        frag_color = texture(iChannel0, uv);
    }
""",
    drawSize = drawSize
)
