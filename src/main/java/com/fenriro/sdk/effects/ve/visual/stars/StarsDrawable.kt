/*
 * Twinkling stars: the renderer lays a grid over the frame, lights a disc in each cell whose hash
 * reaches 0.83, and adds that light to the picture's colour.
 */
package com.fenriro.sdk.effects.ve.visual.stars

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.ShaderEffect
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable
import com.fenriro.sdk.effects.ve.visual.VISUAL_FRAGMENT_HEADER
import com.fenriro.sdk.effects.ve.visual.VISUAL_VERTEX_SHADER

internal class StarsDrawable : BaseVisualEffectDrawable() {
    /**
     * Rows are scaled by height over width so the cells stay square. A star fades to zero 1/6 of a
     * cell from its centre and pulses every 1.05 s, with its phase set by its hash; the added
     * light can push channels past 1.0.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = StarsRenderer(drawSize)
}

/**
 * Stars: one cell in six of a 24-cell-wide grid holds a star that twinkles on its own phase; stars are added over the picture.
 */
internal class StarsRenderer(drawSize: Size) : ShaderEffect(
    vertexShaderCode = VISUAL_VERTEX_SHADER,
    fragmentShaderCode = VISUAL_FRAGMENT_HEADER + """
    float hash(vec2 p) { return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453); }

    void main()
    {
        vec4 c = texture(iChannel0, texCoordVarying);
        vec2 grid = texCoordVarying * vec2(24.0, 24.0 * iResolution.y / iResolution.x);
        vec2 cell = floor(grid);
        float h = hash(cell);
        vec2 d = fract(grid) - 0.5;
        float star = step(0.83, h) * max(0.0, 1.0 - length(d) * 6.0)
            * (0.5 + 0.5 * sin(iTime * 6.0 + h * 40.0));
        frag_color = vec4(c.rgb + vec3(star), c.a);
    }
""",
    drawSize = drawSize
)
