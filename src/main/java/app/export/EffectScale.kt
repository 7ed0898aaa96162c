/*
 * Multiplies every value in a quad's float render parameters by one factor;
 * VisualTimedEffect.applyScale routes a drawable's parameters into this.
 */
package app.export

import com.fenriro.sdk.core.effects.FloatQuadParams
import effect.timed.VisualTimedEffect

/**
 * Returns null and scales nothing when the render params are not FloatQuadParams.
 */
fun VisualTimedEffect.applyScale(scale: Float) =
    (drawable.renderParamsProvider as? FloatQuadParams)?.also { renderParams ->
        renderParams.scaleRenderParams(scale)
    }

/**
 * Reads the whole buffer from its current position, so the position must be zero and the capacity
 * at least eight. Each value is multiplied, so 0.5 at scale 2 becomes 1.0, and the first eight are
 * written back through setValues.
 */
fun FloatQuadParams.scaleRenderParams(scale: Float) {
    buffer.let { floatBuffer ->
        val values = FloatArray(floatBuffer.capacity())
        floatBuffer.get(values)
        // The rewind puts the buffer back at the start for later readers.
        floatBuffer.rewind()
        values.map { value -> value * scale }
    }.let { scaledValues ->
        this.setValues(
            scaledValues[0],
            scaledValues[1],
            scaledValues[2],
            scaledValues[3],
            scaledValues[4],
            scaledValues[5],
            scaledValues[6],
            scaledValues[7]
        )
    }
}
