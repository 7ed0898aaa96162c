/*
 * Sets the shader's local matrix to a rotation about the origin, replacing any earlier one.
 */
package app.ui.util

import android.graphics.Matrix
import android.graphics.Shader

fun Shader.rotateShader(degree: Float) = apply {
    val rotationMatrix = Matrix()
    rotationMatrix.setRotate(
        degree
    )
    setLocalMatrix(rotationMatrix)
}
