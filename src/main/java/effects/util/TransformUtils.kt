/*
 * Sets the quad's corners to an axis-aligned rectangle scaled and then rotated about its centre,
 * using the caller's Matrix as scratch space.
 */
package effects.util

import android.graphics.Matrix
import com.fenriro.sdk.core.effects.FloatQuadParams

fun FloatQuadParams.applyTransform(
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    scale: Float,
    rotation: Float,
    transformationMatrix: Matrix
) {
    // Corners as x,y pairs in the order top-left, top-right, bottom-left, bottom-right; setValues
    // receives them in this order.
    val quadVertices = floatArrayOf(
        x,         y,
        x + width, y,
        x,         y + height,
        x + width, y + height
    )

    // Reset discards any earlier transform, so only this scale and rotation apply. Both pivot on
    // the centre, and rotation is in degrees, as Android's Matrix expects.
    transformationMatrix.reset()
    val wReal    = x + width / 2f
    val hReal    = y + height / 2f
    transformationMatrix.postScale(scale, scale, wReal, hReal)
    transformationMatrix.postRotate(rotation, wReal, hReal)
    transformationMatrix.mapPoints(quadVertices)

    setValues(
        quadVertices[0], quadVertices[1],
        quadVertices[2], quadVertices[3],
        quadVertices[4], quadVertices[5],
        quadVertices[6], quadVertices[7]
    )
}
