package app.editor

import android.content.Context
import android.util.TypedValue

/**
 * Returns the resource id that the poll type's attribute resolves to in the theme.
 *
 * @param context context to resolve poll attribute
 */
fun PollType.resolveAttrResId(context: Context): Int {
    val id = TypedValue()
    // If the theme lacks the attribute, resourceId stays 0.
    context.theme.resolveAttribute(attrResId, id, true)
    return id.resourceId
}
