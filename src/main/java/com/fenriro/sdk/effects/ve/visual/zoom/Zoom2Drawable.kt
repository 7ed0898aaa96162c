/*
 * Zoom2Drawable makes a Zoom2Renderer per draw size, whose shader averages eight taps stepped from
 * the pixel towards the centre. The step is dir * strength * i / 8 for i = 0 to 7, with strength =
 * 0.1 * |sin(pi * iTime)|. At half seconds the farthest tap sits 0.0875 of the way to the centre.
 * At whole seconds strength is 0, so all taps match and the picture is sharp; alpha is averaged
 * too.
 */
package com.fenriro.sdk.effects.ve.visual.zoom

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.ShaderEffect
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable
import com.fenriro.sdk.effects.ve.visual.VISUAL_FRAGMENT_HEADER
import com.fenriro.sdk.effects.ve.visual.VISUAL_VERTEX_SHADER

internal class Zoom2Drawable : BaseVisualEffectDrawable() {
    /**
     * Each call builds a fresh renderer for the given size.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = Zoom2Renderer(drawSize)
}

/**
 * Zoom 2: a radial zoom blur; eight samples towards the centre are averaged, with a strength that swells and falls every second.
 */
internal class Zoom2Renderer(drawSize: Size) : ShaderEffect(
    vertexShaderCode = VISUAL_VERTEX_SHADER,
    fragmentShaderCode = VISUAL_FRAGMENT_HEADER + """
    void main()
    {
        vec2 dir = texCoordVarying - 0.5;
        float strength = 0.1 * abs(sin(iTime * 3.14159));
        vec4 sum = vec4(0.0);
        for (int i = 0; i < 8; i++) {
            sum += texture(iChannel0, texCoordVarying - dir * strength * float(i) / 8.0);
        }
        frag_color = sum / 8.0;
    }
""",
    drawSize = drawSize
)
