package com.fenriro.sdk.effects.ve.visual

/**
 * Vertex stage shared by the full-frame effects: the quad and its texture coordinates pass through.
 */
internal const val VISUAL_VERTEX_SHADER = """#version 300 es
    in vec4 position;
    in vec2 texCoord;
    out vec2 texCoordVarying;

    void main()
    {
        gl_Position = position;
        texCoordVarying = texCoord;
    }
"""

/**
 * Inputs ShaderEffectRenderer binds for every full-frame effect: the frame (iChannel0), the time in
 * seconds since the effect started (iTime) and the draw size in pixels (iResolution).
 */
internal const val VISUAL_FRAGMENT_HEADER = """#version 300 es
    precision highp float;
    in vec2 texCoordVarying;
    uniform sampler2D iChannel0;
    uniform float iTime;
    uniform vec2 iResolution;
    out vec4 frag_color;
"""
