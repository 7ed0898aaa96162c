/*
 * Polaroid look: the renderer paints an off-white border straight over the picture's edges, since
 * the texture is read at unscaled uv, and tones the rest warm and faded.
 */
package com.fenriro.sdk.effects.ve.visual.polaroid

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.ShaderEffect
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable
import com.fenriro.sdk.effects.ve.visual.VISUAL_FRAGMENT_HEADER
import com.fenriro.sdk.effects.ve.visual.VISUAL_VERTEX_SHADER

internal class PolaroidDrawable : BaseVisualEffectDrawable() {
    /**
     * The window spans x 0.05 to 0.95 and y 0.05 to 0.82, so the vignette is centred on its
     * middle, (0.5, 0.435). The + 0.1 lifts black to 0.1, and a window corner keeps 0.65 of its
     * brightness.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = PolaroidRenderer(drawSize)
}

/**
 * Polaroid: faded warm colours inside a white frame that is wider at the bottom, with a soft vignette.
 */
internal class PolaroidRenderer(drawSize: Size) : ShaderEffect(
    vertexShaderCode = VISUAL_VERTEX_SHADER,
    fragmentShaderCode = VISUAL_FRAGMENT_HEADER + """
    void main()
    {
        vec2 uv = texCoordVarying;
        if (uv.x < 0.05 || uv.x > 0.95 || uv.y < 0.05 || uv.y > 0.82) {
            frag_color = vec4(0.96, 0.96, 0.94, 1.0);
            return;
        }
        vec4 c = texture(iChannel0, uv);
        vec3 warm = vec3(dot(c.rgb, vec3(0.393, 0.769, 0.189)),
                         dot(c.rgb, vec3(0.349, 0.686, 0.168)),
                         dot(c.rgb, vec3(0.272, 0.534, 0.131)));
        vec3 faded = mix(c.rgb, warm, 0.5) * 0.85 + 0.1;
        vec2 cc = uv - vec2(0.5, 0.435);
        frag_color = vec4(faded * (1.0 - dot(cc, cc)), c.a);
    }
""",
    drawSize = drawSize
)
