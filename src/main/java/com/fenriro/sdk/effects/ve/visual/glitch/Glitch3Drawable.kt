/*
 * Sliced glitch: the renderer remaps eight vertical slices and paints noise rows. All of it is
 * seeded by the slice, the pixel row and a tick that changes every 0.2 s.
 */
package com.fenriro.sdk.effects.ve.visual.glitch

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.ShaderEffect
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable
import com.fenriro.sdk.effects.ve.visual.VISUAL_FRAGMENT_HEADER
import com.fenriro.sdk.effects.ve.visual.VISUAL_VERTEX_SHADER

/**
 * Stores nothing, so each frame's result follows from the frame, iTime and iResolution alone.
 */
internal class Glitch3Drawable : BaseVisualEffectDrawable() {
    /**
     * A slice is swapped when its hash exceeds 0.75, and the position within the slice is kept.
     * For example, uv.x 0.3 lies in slice 2 at 0.4, and with other 5 it becomes 0.675. A pixel row
     * turns to grey noise when its hash reaches 0.98.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = Glitch3Renderer(drawSize)
}

/**
 * Glitch 3: the frame is cut into vertical slices; every fifth of a second some slices show another slice's content, and noise lines run across the picture.
 */
internal class Glitch3Renderer(drawSize: Size) : ShaderEffect(
    vertexShaderCode = VISUAL_VERTEX_SHADER,
    fragmentShaderCode = VISUAL_FRAGMENT_HEADER + """
    float hash(vec2 p) { return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453); }

    void main()
    {
        vec2 uv = texCoordVarying;
        float tick = floor(iTime * 5.0);
        float slice = floor(uv.x * 8.0);
        if (hash(vec2(slice, tick)) > 0.75) {
            float other = floor(hash(vec2(tick, slice)) * 8.0);
            uv.x = (other + fract(uv.x * 8.0)) / 8.0;
        }
        vec4 c = texture(iChannel0, uv);
        float line = step(0.98, hash(vec2(floor(uv.y * iResolution.y), tick)));
        frag_color = vec4(mix(c.rgb, vec3(hash(uv + tick)), line), c.a);
    }
""",
    drawSize = drawSize
)
