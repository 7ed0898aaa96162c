/*
 * Builds a shader effect that slides the frame sideways over time. It pairs a pass-through vertex
 * shader with the ShiftShaderSource fragment shader, where toLeft true gives direction 1 and false
 * gives -1.
 */
package app.effect.shift

import android.util.Size
import com.fenriro.sdk.core.effects.ShaderEffectRenderer

class ShiftEffect(
    toLeft: Boolean,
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
    ShiftShaderSource.buildShader(if (toLeft) 1 else -1, durationSec),
    preferredSize
)
