package com.fenriro.sdk.effects.ve.transitions

import android.opengl.GLES20
import android.util.Size
import com.fenriro.sdk.core.effects.ShaderEffect
import com.fenriro.sdk.effects.ve.visual.VISUAL_FRAGMENT_HEADER
import com.fenriro.sdk.effects.ve.visual.VISUAL_VERTEX_SHADER

/**
 * Shader pass of a transition. progress runs from 0 at the start to 1 at the end (iTime over
 * uDuration); shift is the distance the picture has moved: 0 to 0.5 before the cut, then -0.5 back
 * to 0 after it, along uDirection.
 */
internal class TransitionRenderer(
    fragmentBody: String,
    private val durationSec: Float,
    private val directionX: Float,
    private val directionY: Float,
    drawSize: Size
) : ShaderEffect(
    vertexShaderCode = VISUAL_VERTEX_SHADER,
    fragmentShaderCode = VISUAL_FRAGMENT_HEADER + """
    uniform float uDuration;
    uniform vec2 uDirection;

    float progress() { return clamp(iTime / uDuration, 0.0, 1.0); }
    float shift(float p) { return p < 0.5 ? p : p - 1.0; }
""" + fragmentBody,
    drawSize = drawSize
) {
    private val durationLocation = GLES20.glGetUniformLocation(mProgramHandle, "uDuration")
    private val directionLocation = GLES20.glGetUniformLocation(mProgramHandle, "uDirection")

    override fun setupRender(iTimes: Float) {
        GLES20.glUniform1f(durationLocation, durationSec)
        GLES20.glUniform2f(directionLocation, directionX, directionY)
    }
}

/**
 * Whip: the picture shoots along uDirection, smeared by a motion blur that is strongest at the cut.
 */
internal const val WHIP_SHADER = """
    void main()
    {
        float p = progress();
        vec2 offset = uDirection * shift(p) * 2.0;
        float blur = (0.5 - abs(p - 0.5)) * 0.4;
        vec4 sum = vec4(0.0);
        for (int i = 0; i < 8; i++) {
            sum += texture(iChannel0, fract(texCoordVarying - offset - uDirection * blur * float(i) / 8.0));
        }
        frag_color = sum / 8.0;
    }
"""

/**
 * Scroll: the picture slides one full frame along uDirection, wrapping round, without blur.
 */
internal const val SCROLL_SHADER = """
    void main()
    {
        vec2 offset = uDirection * shift(progress()) * 2.0;
        frag_color = texture(iChannel0, fract(texCoordVarying - offset));
    }
"""

/**
 * Spin: the picture turns one full turn about its centre, shrinking to half size at the cut;
 * outside it is black.
 */
internal const val SPIN_SHADER = """
    void main()
    {
        float p = progress();
        float angle = 6.28318 * smoothstep(0.0, 1.0, p);
        float scale = 1.0 + sin(p * 3.14159);
        float aspect = iResolution.x / iResolution.y;
        vec2 d = (texCoordVarying - 0.5) * vec2(aspect, 1.0) * scale;
        d = mat2(cos(angle), -sin(angle), sin(angle), cos(angle)) * d;
        vec2 uv = d / vec2(aspect, 1.0) + 0.5;
        bool inside = uv.x >= 0.0 && uv.x <= 1.0 && uv.y >= 0.0 && uv.y <= 1.0;
        frag_color = inside ? texture(iChannel0, uv) : vec4(0.0, 0.0, 0.0, 1.0);
    }
"""

/**
 * Fade: the picture darkens to black at the cut and comes back.
 */
internal const val FADE_SHADER = """
    void main()
    {
        vec4 c = texture(iChannel0, texCoordVarying);
        float dark = 1.0 - abs(1.0 - 2.0 * progress());
        frag_color = vec4(c.rgb * (1.0 - dark), c.a);
    }
"""
