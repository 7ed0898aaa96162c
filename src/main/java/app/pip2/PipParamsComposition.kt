/*
 * Wraps an ordered list of pip parameters; the shared default holds a single camera entry.
 */
package app.pip2

import android.graphics.Rect

data class PipParamsComposition(val params: List<PipParam>) {
    /**
     * For a first size of 1080x1920 the default yields Rect(0, 0, 1080, 1920); the second size
     * argument is ignored.
     */
    companion object {
        // Camera source drawn over the whole draw area, without a clipping shape.
        @JvmField
        val DEFAULT = PipParamsComposition(
            listOf(
                PipParam(
                    type = PipParamType.CAMERA,
                    drawData = { drawSize, _ ->
                        PipSourceDrawData(
                            rect = Rect(0, 0, drawSize.width, drawSize.height),
                            shape = null
                        )
                    }
                )
            )
        )

    }
}
