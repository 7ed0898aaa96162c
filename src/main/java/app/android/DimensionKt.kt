/*
 * Converts a value in dp to pixels using the system display metrics, not a window's metrics.
 */
package app.android

import android.content.res.Resources
import android.util.TypedValue

fun Number.toPx(): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        toFloat(),
        Resources.getSystem().displayMetrics
    )
}
