/*
 * Repeating mirror wipe: the renderer loops on iTime alone, with no clip boundaries, so the wipe
 * restarts every 2 s for as long as the effect runs.
 */
package com.fenriro.sdk.effects.ve.visual.transition

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.ShaderEffect
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable
import com.fenriro.sdk.effects.ve.visual.VISUAL_FRAGMENT_HEADER
import com.fenriro.sdk.effects.ve.visual.VISUAL_VERTEX_SHADER

internal class Transition1Drawable : BaseVisualEffectDrawable() {
    /**
     * Pixels left of progress read 1 - uv.x: at 0.5 s progress is 0.25, so the left quarter
     * mirrors the right quarter. At 2 s the wipe snaps back to the plain frame.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = Transition1Renderer(drawSize)
}

/**
 * Transition 1: every 2 s a mirrored copy of the frame wipes in from the left edge and covers the frame.
 */
internal class Transition1Renderer(drawSize: Size) : ShaderEffect(
    vertexShaderCode = VISUAL_VERTEX_SHADER,
    fragmentShaderCode = VISUAL_FRAGMENT_HEADER + """
    void main()
    {
        vec2 uv = texCoordVarying;
        float progress = mod(iTime, 2.0) / 2.0;
        if (uv.x < progress) {
            frag_color = texture(iChannel0, vec2(1.0 - uv.x, uv.y));
        } else {
            frag_color = texture(iChannel0, uv);
        }
    }
""",
    drawSize = drawSize
)
