package com.fenriro.sdk.effects.ve.visual.cathode

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.ShaderEffect
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable
import com.fenriro.sdk.effects.ve.visual.VISUAL_FRAGMENT_HEADER
import com.fenriro.sdk.effects.ve.visual.VISUAL_VERTEX_SHADER

internal class CathodeDrawable : BaseVisualEffectDrawable() {
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = CathodeRenderer(drawSize)
}

/**
 * Cathode tube: the picture bulges (barrel distortion), every other pixel row is darkened into a scanline that rolls with time, and the corners fall off into black.
 */
internal class CathodeRenderer(drawSize: Size) : ShaderEffect(
    vertexShaderCode = VISUAL_VERTEX_SHADER,
    fragmentShaderCode = VISUAL_FRAGMENT_HEADER + """
    void main()
    {
        vec2 cc = texCoordVarying - 0.5;
        vec2 uv = 0.5 + cc * (1.0 + 0.2 * dot(cc, cc));
        if (uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) {
            frag_color = vec4(0.0, 0.0, 0.0, 1.0);
            return;
        }
        vec4 c = texture(iChannel0, uv);
        float scan = 0.75 + 0.25 * sin((uv.y * iResolution.y + iTime * 30.0) * 3.14159);
        float vignette = 1.0 - dot(cc, cc) * 1.5;
        frag_color = vec4(c.rgb * scan * vignette, c.a);
    }
""",
    drawSize = drawSize
)
