/*
 * Generates the GLSL for that horizontal drift: the image is zoomed in by 1 + shiftPercent/100,
 * and its sampling point moves linearly with iTime.
 */
package app.effect.shift

object ShiftShaderSource {
    /**
     * With the default 5, shiftMax is 0.05. For direction 1 the offset runs from -0.025 at iTime 0
     * to 0 at iTime = durationSec; for -1 it runs from 0.025 to 0. Each Int is spliced in as a
     * float literal by appending ".0".
     */
    fun buildShader(direction: Int, durationSec: Int, shiftPercent: Int = 5): String {
        return """#version 300 es
    precision highp float;

    uniform float iTime;
    uniform sampler2D iChannel0;

    in vec2 texCoordVarying;
    out vec4 frag_color;

    void main()
    {
    
        float timeShift = ${durationSec}.0;
        float directionMove = ${direction}.0;
        float shiftMax = ${shiftPercent}.0 / 100.0;
        float pos = iTime / timeShift * shiftMax;
        float x = directionMove > 0.0 ? pos - shiftMax : shiftMax - pos;
        vec2 shift = vec2(x / 2.0, 0.0);
        vec2 uv = (texCoordVarying - 0.5) / (1.0 + shiftMax) + 0.5;
        frag_color = texture(iChannel0, uv + shift);
    }
"""
    }
}
