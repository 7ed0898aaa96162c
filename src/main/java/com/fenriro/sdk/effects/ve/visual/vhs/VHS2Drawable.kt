/*
 * VHS2Drawable makes a VHS2Renderer per draw size, whose shader first waves rows by sin(uv.y * 12
 * + iTime * 4) * 0.006. It then averages four taps at x offsets 0, 0.004, 0.008 and 0.012.
 * mix(grey, col, 1.4) extrapolates past the colour, giving col + 0.4 * (col - grey): a channel at
 * 0.6 with grey 0.5 becomes 0.64. Alpha comes from one unaveraged tap at the waved uv.
 */
package com.fenriro.sdk.effects.ve.visual.vhs

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.ShaderEffect
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable
import com.fenriro.sdk.effects.ve.visual.VISUAL_FRAGMENT_HEADER
import com.fenriro.sdk.effects.ve.visual.VISUAL_VERTEX_SHADER

internal class VHS2Drawable : BaseVisualEffectDrawable() {
    /**
     * Each call builds a fresh renderer for the given size.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = VHS2Renderer(drawSize)
}

/**
 * VHS 2: colours bleed sideways (each pixel averages its right neighbours), rows wave strongly, and saturation is pushed up.
 */
internal class VHS2Renderer(drawSize: Size) : ShaderEffect(
    vertexShaderCode = VISUAL_VERTEX_SHADER,
    fragmentShaderCode = VISUAL_FRAGMENT_HEADER + """
    void main()
    {
        vec2 uv = texCoordVarying;
        uv.x += sin(uv.y * 12.0 + iTime * 4.0) * 0.006;
        vec3 col = vec3(0.0);
        for (int i = 0; i < 4; i++) {
            col += texture(iChannel0, uv + vec2(float(i) * 0.004, 0.0)).rgb;
        }
        col /= 4.0;
        float grey = dot(col, vec3(0.299, 0.587, 0.114));
        frag_color = vec4(mix(vec3(grey), col, 1.4), texture(iChannel0, uv).a);
    }
""",
    drawSize = drawSize
)
