/*
 * Builds a shader effect that passes vertices straight through and wipes the frame in seven
 * vertical bars, each sliding the image along y behind a green band, looping every two seconds of
 * iTime.
 */
package com.fenriro.sdk.effects.ve.visual.transition

import android.util.Size
import com.fenriro.sdk.core.effects.ShaderEffect

/**
 * Per bar, pos_y = -offset + (1.5 + offset) * progress, where offset is the bar's hash in [0, 1)
 * and the two y flips cancel. With offset 0.4 at progress 0.5, pos_y is 0.55: y above 0.55 samples
 * y - 0.55, y in (0.05, 0.55] is green, and y 0.02 samples 0.97. A negative pos_y, and pos_y 1.5
 * at the end of the cycle, both leave the image unchanged.
 */
class Transition3Renderer(drawSize: Size) : ShaderEffect(
    vertexShaderCode = """#version 300 es
    in vec4 position;
    in vec2 texCoord;
    out vec2 texCoordVarying;

    void main()
    {
        gl_Position = position;
        texCoordVarying = texCoord;
    }
""",
    fragmentShaderCode = """#version 300 es
    precision highp float;
    in vec2 texCoordVarying;
    uniform sampler2D iChannel0;
    uniform float iTime;

    out vec4 frag_color;

    const int bars = 7;
    const vec4 color_bar = vec4(0.0, 1.0, 0.0, 1.0);

    float hash11(float p)
    {
        p = fract(p * .1031);
        p *= p + 33.33;
        p *= p + p;
        return fract(p);
    }

    vec4 transition(vec2 uv)
    {
        const float duration = 2.0;
        float progress = mod(iTime, duration) / duration;

        float fbars = float(bars);
        float bar_num = floor(uv.x * fbars);

        uv.y = 1.0 - uv.y;
        float offset = hash11(bar_num);

        float path = 0.5 + 1.0 + offset;

        float pos_y = -offset + path * progress;

        vec2 p;
        vec4 c;

        if (pos_y < 0.0) {
            c = texture(iChannel0, vec2(uv.x, uv.y));
        } else if (uv.y > pos_y) {
            c = texture(iChannel0, vec2(uv.x, uv.y - pos_y));
        } else if (uv.y > (pos_y - 0.5)) {
            c = color_bar;
        } else {
            c = texture(iChannel0, vec2(uv.x, 1.5 - pos_y + uv.y));
        }
      
        return c;
    }

    void main()
    {
        frag_color = transition(vec2(texCoordVarying.x, 1.0 - texCoordVarying.y));
    }
""",
    drawSize = drawSize
)
