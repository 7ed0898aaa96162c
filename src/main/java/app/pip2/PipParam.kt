/*
 * Pairs a source type with a function mapping two sizes to draw data.
 */
package app.pip2

import android.util.Size

class PipParam(
    val type: PipParamType,
    val drawData: (Size, Size) -> PipSourceDrawData
)
