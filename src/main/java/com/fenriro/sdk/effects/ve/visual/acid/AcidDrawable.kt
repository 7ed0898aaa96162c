package com.fenriro.sdk.effects.ve.visual.acid

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.ShaderEffect
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable
import com.fenriro.sdk.effects.ve.visual.VISUAL_FRAGMENT_HEADER
import com.fenriro.sdk.effects.ve.visual.VISUAL_VERTEX_SHADER

internal class AcidDrawable : BaseVisualEffectDrawable() {
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = AcidRenderer(drawSize)
}

/**
 * Acid: rows sway sideways on a sine of y and time, and each channel is folded through a sine whose phase drifts at its own rate, so the colours cycle.
 */
internal class AcidRenderer(drawSize: Size) : ShaderEffect(
    vertexShaderCode = VISUAL_VERTEX_SHADER,
    fragmentShaderCode = VISUAL_FRAGMENT_HEADER + """
    void main()
    {
        vec2 uv = texCoordVarying;
        uv.x += sin(uv.y * 20.0 + iTime * 5.0) * 0.01;
        vec4 c = texture(iChannel0, uv);
        vec3 phase = iTime * vec3(1.0, 1.3, 1.7);
        frag_color = vec4(abs(sin(c.rgb * 3.14159 + phase)), c.a);
    }
""",
    drawSize = drawSize
)
