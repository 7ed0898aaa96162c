package com.fenriro.sdk.effects.ve.visual.glitch

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.ShaderEffect
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable
import com.fenriro.sdk.effects.ve.visual.VISUAL_FRAGMENT_HEADER
import com.fenriro.sdk.effects.ve.visual.VISUAL_VERTEX_SHADER

internal class Glitch2Drawable : BaseVisualEffectDrawable() {
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = Glitch2Renderer(drawSize)
}

/**
 * Glitch 2: the red and blue channels drift apart horizontally by an amount that pulses with time, and a jitter every tenth of a second shakes the picture vertically.
 */
internal class Glitch2Renderer(drawSize: Size) : ShaderEffect(
    vertexShaderCode = VISUAL_VERTEX_SHADER,
    fragmentShaderCode = VISUAL_FRAGMENT_HEADER + """
    float hash(float p) { return fract(sin(p * 91.3458) * 47453.5453); }

    void main()
    {
        float tick = floor(iTime * 10.0);
        float amount = 0.01 + 0.02 * abs(sin(iTime * 3.0));
        vec2 uv = texCoordVarying + vec2(0.0, (hash(tick) - 0.5) * 0.02);
        vec4 c = texture(iChannel0, uv);
        float r = texture(iChannel0, uv + vec2(amount, 0.0)).r;
        float b = texture(iChannel0, uv - vec2(amount, 0.0)).b;
        frag_color = vec4(r, c.g, b, c.a);
    }
""",
    drawSize = drawSize
)
