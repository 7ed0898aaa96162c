package app.effects.zoom

import android.util.Size
import com.fenriro.sdk.core.effects.ShaderEffectRenderer

/**
 * Slow zoom of a slide over durationSec: in from full frame to 10% larger, or out (flipped) from
 * 10% larger to full frame. After durationSec the scale stays at its end value.
 */
class ZoomEffect(
    flipped: Boolean,
    durationSec: Int,
    preferredSize: Size
) : ShaderEffectRenderer(
    """#version 300 es
    in vec4 position;
    in vec2 texCoord;
    out vec2 texCoordVarying;

    void main()
    {
        gl_Position = position;
        texCoordVarying = texCoord;
    }
""",
    """#version 300 es
    precision highp float;

    uniform float iTime;
    uniform sampler2D iChannel0;

    in vec2 texCoordVarying;
    out vec4 frag_color;

    void main()
    {
        float p = clamp(iTime / ${durationSec.coerceAtLeast(1)}.0, 0.0, 1.0);
        float zoom = ${if (flipped) "1.1 - 0.1 * p" else "1.0 + 0.1 * p"};
        frag_color = texture(iChannel0, (texCoordVarying - 0.5) / zoom + 0.5);
    }
""",
    preferredSize
)
