/*
 * Repeating iris: the renderer blacks out everything outside a circle whose radius shrinks from
 * 0.75 to 0 and grows back within each 2 s loop of iTime.
 */
package com.fenriro.sdk.effects.ve.visual.transition

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.ShaderEffect
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable
import com.fenriro.sdk.effects.ve.visual.VISUAL_FRAGMENT_HEADER
import com.fenriro.sdk.effects.ve.visual.VISUAL_VERTEX_SHADER

internal class Transition2Drawable : BaseVisualEffectDrawable() {
    /**
     * Distances are scaled by width over height so the circle stays round. In 1920x1080 a corner
     * lies about 1.02 from the centre, beyond the largest radius of 0.75, so the corners stay
     * black throughout.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = Transition2Renderer(drawSize)
}

/**
 * Transition 2: every 2 s a circle closes on the centre, leaving black outside it, and opens again.
 */
internal class Transition2Renderer(drawSize: Size) : ShaderEffect(
    vertexShaderCode = VISUAL_VERTEX_SHADER,
    fragmentShaderCode = VISUAL_FRAGMENT_HEADER + """
    void main()
    {
        vec2 uv = texCoordVarying;
        float progress = mod(iTime, 2.0) / 2.0;
        float radius = abs(1.0 - 2.0 * progress) * 0.75;
        vec2 d = (uv - 0.5) * vec2(iResolution.x / iResolution.y, 1.0);
        vec4 c = texture(iChannel0, uv);
        frag_color = length(d) < radius ? c : vec4(0.0, 0.0, 0.0, c.a);
    }
""",
    drawSize = drawSize
)
