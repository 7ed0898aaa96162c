/*
 * TwitchDrawable hands each draw size to a new TwitchRenderer, whose fragment shader splits time
 * into slots of a tenth of a second (floor(iTime * 10)). It hashes each slot, and when the hash is
 * at least 0.66 the slot is "on": sampling is scaled by 1/1.1 around the centre, which is a 10%
 * zoom. It also shifts x by (hash(tick + 7) - 0.5) * 0.05, anywhere from -0.025 to just under
 * +0.025.
 */
package com.fenriro.sdk.effects.ve.visual.twitch

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.ShaderEffect
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable
import com.fenriro.sdk.effects.ve.visual.VISUAL_FRAGMENT_HEADER
import com.fenriro.sdk.effects.ve.visual.VISUAL_VERTEX_SHADER

internal class TwitchDrawable : BaseVisualEffectDrawable() {
    /**
     * Each call builds a fresh renderer; the size reaches the shader through ShaderEffect's
     * drawSize.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = TwitchRenderer(drawSize)
}

/**
 * Twitch: at random moments (about every third tenth of a second) the frame jerks: it zooms in by 10% and slips sideways.
 */
internal class TwitchRenderer(drawSize: Size) : ShaderEffect(
    vertexShaderCode = VISUAL_VERTEX_SHADER,
    fragmentShaderCode = VISUAL_FRAGMENT_HEADER + """
    float hash(float p) { return fract(sin(p * 91.3458) * 47453.5453); }

    void main()
    {
        float tick = floor(iTime * 10.0);
        float on = step(0.66, hash(tick));
        vec2 uv = 0.5 + (texCoordVarying - 0.5) / (1.0 + 0.1 * on);
        uv.x += on * (hash(tick + 7.0) - 0.5) * 0.05;
        frag_color = texture(iChannel0, uv);
    }
""",
    drawSize = drawSize
)
