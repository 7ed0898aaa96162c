package app.export

import com.fenriro.sdk.core.effects.p_2
import effect.timed.VisualTimedEffect

/**
 * Returns null and scales nothing when the render params are not p_2.
 */
fun VisualTimedEffect.applyScale(scale: Float) =
    (drawable.renderParamsProvider as? p_2)?.also { renderParams ->
        renderParams.scaleRenderParams(scale)
    }

fun p_2.scaleRenderParams(scale: Float) {
    a().let { floatBuffer ->
        val values = FloatArray(floatBuffer.capacity())
        floatBuffer.get(values)
        // Rewinding leaves the buffer readable again.
        floatBuffer.rewind()
        values.map { value -> value * scale }
    }.let { scaledValues ->
        this.b(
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
