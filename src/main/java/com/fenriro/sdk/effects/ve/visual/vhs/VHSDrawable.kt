/*
 * VHSDrawable makes a VHSRenderer per draw size, whose shader wobbles rows by ±0.002 and moves a
 * band centred at fract(iTime * 0.3), climbing from 0 to 1 every 3.33 seconds. Rows within 0.03 of
 * the centre are shifted by hashed amounts of up to ±0.025 and mixed halfway towards hashed grey
 * noise. Red is read 0.004 to the right and blue 0.004 to the left of the green/alpha tap.
 */
package com.fenriro.sdk.effects.ve.visual.vhs

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.ShaderEffect
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable
import com.fenriro.sdk.effects.ve.visual.VISUAL_FRAGMENT_HEADER
import com.fenriro.sdk.effects.ve.visual.VISUAL_VERTEX_SHADER

internal class VHSDrawable : BaseVisualEffectDrawable() {
    /**
     * Each call builds a fresh renderer for the given size.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = VHSRenderer(drawSize)
}

/**
 * VHS: red and blue are offset from green, a band of tracking noise rolls up the picture, and rows wobble slightly.
 */
internal class VHSRenderer(drawSize: Size) : ShaderEffect(
    vertexShaderCode = VISUAL_VERTEX_SHADER,
    fragmentShaderCode = VISUAL_FRAGMENT_HEADER + """
    float hash(vec2 p) { return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453); }

    void main()
    {
        vec2 uv = texCoordVarying;
        uv.x += sin(uv.y * 50.0 + iTime * 10.0) * 0.002;
        float band = fract(iTime * 0.3);
        float inBand = step(abs(uv.y - band), 0.03);
        uv.x += inBand * (hash(vec2(uv.y, iTime)) - 0.5) * 0.05;
        float r = texture(iChannel0, uv + vec2(0.004, 0.0)).r;
        vec4 c = texture(iChannel0, uv);
        float b = texture(iChannel0, uv - vec2(0.004, 0.0)).b;
        vec3 col = vec3(r, c.g, b);
        col = mix(col, vec3(hash(uv * iTime)), inBand * 0.5);
        frag_color = vec4(col, c.a);
    }
""",
    drawSize = drawSize
)
