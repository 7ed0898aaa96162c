/*
 * Fixed pixelation: the renderer derives its cell size from iResolution, so the grid scales with
 * the draw size and always has 48 columns.
 */
package com.fenriro.sdk.effects.ve.visual.pixel

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.ShaderEffect
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable
import com.fenriro.sdk.effects.ve.visual.VISUAL_FRAGMENT_HEADER
import com.fenriro.sdk.effects.ve.visual.VISUAL_VERTEX_SHADER

internal class PixelStaticDrawable : BaseVisualEffectDrawable() {
    /**
     * The row count follows the aspect ratio: 1920x1080 gives 48 by 27 cells, while 1080x1920
     * gives 22.5-pixel cells and about 85.3 rows, the last one partial.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = PixelStaticRenderer(drawSize)
}

/**
 * Static pixels: the frame is drawn in square cells of 1/48 of its width.
 */
internal class PixelStaticRenderer(drawSize: Size) : ShaderEffect(
    vertexShaderCode = VISUAL_VERTEX_SHADER,
    fragmentShaderCode = VISUAL_FRAGMENT_HEADER + """
    void main()
    {
        float cell = iResolution.x / 48.0;
        vec2 cells = iResolution / cell;
        vec2 uv = (floor(texCoordVarying * cells) + 0.5) / cells;
        frag_color = texture(iChannel0, uv);
    }
""",
    drawSize = drawSize
)
