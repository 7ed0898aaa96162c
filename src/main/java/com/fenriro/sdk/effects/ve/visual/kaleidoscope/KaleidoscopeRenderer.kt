/*
 * Mirrors the input into four quadrants that each show the whole frame, flipped so that
 * neighbouring copies meet edge to edge along the centre lines.
 */
package com.fenriro.sdk.effects.ve.visual.kaleidoscope

import android.util.Size
import com.fenriro.sdk.core.effects.ShaderEffect

/**
 * Example: for st = (0.6, 0.1), fract gives (0.2, 0.2). st.x > 0.5 flips x to 0.8, and st.y < 0.5
 * flips y to 0.8.
 */
internal class KaleidoscopeRenderer(drawSize: Size) : ShaderEffect(
    vertexShaderCode =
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

    fragmentShaderCode =
        """#version 300 es
    precision highp float;
    in vec2 texCoordVarying;
    uniform sampler2D iChannel0;

    out vec4 frag_color;

    void main()
    {
        vec2 st = texCoordVarying;
        vec2 uv = fract(st * 2.0);
        
        uv.x = st.x > 0.5 ? 1.0 - uv.x : uv.x;
        uv.y = st.y < 0.5 ? 1.0 - uv.y : uv.y;

        frag_color = texture(iChannel0, uv);
    }
""",

    drawSize
)
