package com.fenriro.sdk.effects.ve.visual.rave

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.ShaderEffect
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable
import com.fenriro.sdk.effects.ve.visual.VISUAL_FRAGMENT_HEADER
import com.fenriro.sdk.effects.ve.visual.VISUAL_VERTEX_SHADER

internal class RaveDrawable : BaseVisualEffectDrawable() {
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = RaveRenderer(drawSize)
}

/**
 * Rave: the picture is tinted by a hue that turns once a second, and it strobes dark four times a second.
 */
internal class RaveRenderer(drawSize: Size) : ShaderEffect(
    vertexShaderCode = VISUAL_VERTEX_SHADER,
    fragmentShaderCode = VISUAL_FRAGMENT_HEADER + """
    void main()
    {
        vec4 c = texture(iChannel0, texCoordVarying);
        vec3 tint = 0.5 + 0.5 * cos(6.28318 * (iTime + vec3(0.0, 0.33, 0.67)));
        float strobe = step(0.5, fract(iTime * 4.0)) * 0.5 + 0.5;
        frag_color = vec4(c.rgb * tint * 1.5 * strobe, c.a);
    }
""",
    drawSize = drawSize
)
