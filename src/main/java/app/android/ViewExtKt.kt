/*
 * Computes a view's bounds in screen coordinates.
 */
package app.android

import android.graphics.Rect
import android.view.View

fun /* app.android. */View.locationRect(): Rect {
    val location = IntArray(2)
    getLocationOnScreen(location)
    // For example, location (10, 20) and size 100x50 give Rect(10, 20, 110, 70).
    return Rect(location[0], location[1], location[0] + width, location[1] + height)
}
