/*
 * DVCamDrawable makes a DVCamRenderer per draw size, whose shader moves colour 20% towards its
 * luma grey (0.299/0.587/0.114 weights) and adds grain of up to ±0.03 hashed from uv plus
 * fract(iTime). It then darkens by 1 - |uv - 0.5|² * 0.8, so a corner (|cc|² = 0.5) keeps 0.6 of
 * its brightness. A red disc of radius 0.02 sits around texture point (0.08, 0.92), with x scaled
 * by width/height so it stays round, and shows only in the first half of each second. Source alpha
 * is kept.
 */
package com.fenriro.sdk.effects.ve.visual.vhs

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.ShaderEffect
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable
import com.fenriro.sdk.effects.ve.visual.VISUAL_FRAGMENT_HEADER
import com.fenriro.sdk.effects.ve.visual.VISUAL_VERTEX_SHADER

internal class DVCamDrawable : BaseVisualEffectDrawable() {
    /**
     * Each call builds a fresh renderer for the given size.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = DVCamRenderer(drawSize)
}

/**
 * DV cam: slightly washed-out colours with grain, darker corners, and a red recording dot that blinks once a second in the top-left corner.
 */
internal class DVCamRenderer(drawSize: Size) : ShaderEffect(
    vertexShaderCode = VISUAL_VERTEX_SHADER,
    fragmentShaderCode = VISUAL_FRAGMENT_HEADER + """
    float hash(vec2 p) { return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453); }

    void main()
    {
        vec2 uv = texCoordVarying;
        vec4 c = texture(iChannel0, uv);
        float grey = dot(c.rgb, vec3(0.299, 0.587, 0.114));
        vec3 col = mix(vec3(grey), c.rgb, 0.8) + (hash(uv + fract(iTime)) - 0.5) * 0.06;
        vec2 cc = uv - 0.5;
        col *= 1.0 - dot(cc, cc) * 0.8;
        vec2 dot_ = (uv - vec2(0.08, 0.92)) * vec2(iResolution.x / iResolution.y, 1.0);
        if (length(dot_) < 0.02 && fract(iTime) < 0.5) {
            col = vec3(1.0, 0.0, 0.0);
        }
        frag_color = vec4(col, c.a);
    }
""",
    drawSize = drawSize
)
