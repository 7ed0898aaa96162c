/*
 * An abstract base that passes shader sources to ShaderEffectRenderer and draws at 720 by 1280
 * unless another size is given.
 */
package com.fenriro.sdk.core.effects

import android.util.Size

abstract class ShaderEffect(
    vertexShaderCode: String,
    fragmentShaderCode: String,
    drawSize: Size = Size(720, 1280)
) : ShaderEffectRenderer(vertexShaderCode, fragmentShaderCode, drawSize)
