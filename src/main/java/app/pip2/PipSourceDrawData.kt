/*
 * Target rectangle for a source plus an optional shape, null meaning none.
 */
package app.pip2

import android.graphics.Rect
import android.graphics.drawable.shapes.Shape

data class PipSourceDrawData(
    val rect: Rect,
    val shape: Shape?
)
