package com.fenriro.sdk.effects.ve.visual.flash

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.ShaderEffect
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable
import com.fenriro.sdk.effects.ve.visual.VISUAL_FRAGMENT_HEADER
import com.fenriro.sdk.effects.ve.visual.VISUAL_VERTEX_SHADER

internal class FlashDrawable : BaseVisualEffectDrawable() {
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = FlashRenderer(drawSize)
}

/**
 * Flash: twice a second the frame jumps to white and fades back to the picture within the first quarter of the half-second.
 */
internal class FlashRenderer(drawSize: Size) : ShaderEffect(
    vertexShaderCode = VISUAL_VERTEX_SHADER,
    fragmentShaderCode = VISUAL_FRAGMENT_HEADER + """
    void main()
    {
        vec4 c = texture(iChannel0, texCoordVarying);
        float f = max(0.0, 1.0 - fract(iTime * 2.0) * 4.0);
        frag_color = vec4(mix(c.rgb, vec3(1.0), f * f), c.a);
    }
""",
    drawSize = drawSize
)
