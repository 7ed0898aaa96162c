/*
 * Soul echo: the renderer blends a magnified copy of the frame over it on a 0.8 s cycle, and max
 * keeps the copy only where it is brighter.
 */
package com.fenriro.sdk.effects.ve.visual.soul

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.ShaderEffect
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable
import com.fenriro.sdk.effects.ve.visual.VISUAL_FRAGMENT_HEADER
import com.fenriro.sdk.effects.ve.visual.VISUAL_VERTEX_SHADER

internal class SoulDrawable : BaseVisualEffectDrawable() {
    /**
     * At the start of each cycle the copy matches the frame, so nothing shows; by the end it is
     * 1.6 times larger and its weight has fallen from 0.6 to 0.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer = SoulRenderer(drawSize)
}

/**
 * Soul: a ghost copy of the frame grows from the centre and fades away, once every 0.8 s, over the picture.
 */
internal class SoulRenderer(drawSize: Size) : ShaderEffect(
    vertexShaderCode = VISUAL_VERTEX_SHADER,
    fragmentShaderCode = VISUAL_FRAGMENT_HEADER + """
    void main()
    {
        float p = fract(iTime / 0.8);
        vec2 ghostUv = 0.5 + (texCoordVarying - 0.5) / (1.0 + p * 0.6);
        vec4 c = texture(iChannel0, texCoordVarying);
        vec4 ghost = texture(iChannel0, ghostUv);
        frag_color = vec4(mix(c.rgb, max(c.rgb, ghost.rgb), (1.0 - p) * 0.6), c.a);
    }
""",
    drawSize = drawSize
)
