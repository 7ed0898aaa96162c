package app.theme

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes

/**
 * Boolean value of a theme attribute; false when the theme does not set it
 */
fun Context.resolveBooleanAttr(@AttrRes attr: Int): Boolean {
    val value = TypedValue()
    if (!theme.resolveAttribute(attr, value, true)) return false
    return value.type == TypedValue.TYPE_INT_BOOLEAN && value.data != 0
}
