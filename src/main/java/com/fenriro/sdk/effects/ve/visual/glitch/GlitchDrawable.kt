/*
 * Band glitch: the renderer splits the frame into 12 horizontal bands and picks a new sideways
 * shift for each band every 0.1 s.
 */
package com.fenriro.sdk.effects.ve.visual.glitch

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.ShaderEffect
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable
import com.fenriro.sdk.effects.ve.visual.VISUAL_FRAGMENT_HEADER
import com.fenriro.sdk.effects.ve.visual.VISUAL_VERTEX_SHADER

/**
 * Holds no state; the result depends only on the frame and iTime.
 */
internal class GlitchDrawable : BaseVisualEffectDrawable() {
    /**
     * A band shifts only when its first hash reaches 0.7, by (second hash - 0.5) * 0.2, so between
     * -0.1 and 0.1, with fract wrapping. At shift 0.1, red is read 0.03 right of uv.x and blue
     * 0.03 left; unshifted bands get no colour split.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = GlitchRenderer(drawSize)
}

/**
 * Glitch: ten times a second a new random set of horizontal bands is shifted sideways, and inside a shifted band red and blue are pulled apart.
 */
internal class GlitchRenderer(drawSize: Size) : ShaderEffect(
    vertexShaderCode = VISUAL_VERTEX_SHADER,
    fragmentShaderCode = VISUAL_FRAGMENT_HEADER + """
    float hash(vec2 p) { return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453); }

    void main()
    {
        vec2 uv = texCoordVarying;
        float tick = floor(iTime * 10.0);
        float band = floor(uv.y * 12.0);
        float shift = step(0.7, hash(vec2(band, tick))) * (hash(vec2(tick, band)) - 0.5) * 0.2;
        uv.x = fract(uv.x + shift);
        vec4 c = texture(iChannel0, uv);
        float r = texture(iChannel0, vec2(uv.x + shift * 0.3, uv.y)).r;
        float b = texture(iChannel0, vec2(uv.x - shift * 0.3, uv.y)).b;
        frag_color = vec4(r, c.g, b, c.a);
    }
""",
    drawSize = drawSize
)
