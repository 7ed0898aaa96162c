/*
 * Gives a column count from a theme attribute, or from the screen width.
 */
package app.android

import android.content.Context
import app.extensions.getIntFromAttr

fun /* app.android. */Context.columnCount(attr: Int): Int {
    val attrValue = getIntFromAttr(attr, -1)
    return when {
        // -1 means the attribute is unset; for example, a width of 360dp gives 360 / 120 = 3
        // columns.
        attrValue == -1 -> resources.configuration.screenWidthDp / 120
        else -> attrValue
    }
}
