/*
 * Turns resource IDs into android.resource Uris, drawables and theme-attribute resource IDs,
 * logging and returning a fallback when a resource is missing.
 */
package app.android

import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.util.Log
import android.util.TypedValue
import androidx.core.content.ContextCompat

fun /* app.android. */Context.buildResourceUri(resourceId: Int): Uri {
    return try {
        Uri.Builder()
            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(resources.getResourcePackageName(resourceId))
            .appendPath(resources.getResourceTypeName(resourceId))
            .appendPath(resources.getResourceEntryName(resourceId))
            .build()
    } catch (ex: Resources.NotFoundException) {
        Log.w("buildResourceUri", ex)
        // Callers get Uri.EMPTY instead of an exception and can test it with isValid or
        // isEmptyOrNull.
        Uri.EMPTY
    }
}

fun /* app.android. */Context.getDrawableOrNull(resId: Int) = try {
    ContextCompat.getDrawable(this, resId)
} catch (ex: Resources.NotFoundException) {
    Log.w("ContextEx", ex)
    null
}

fun /* app.android. */Context.resolveAttrResId(attrResId: Int): Int {
    val value = TypedValue()
    theme.resolveAttribute(attrResId, value, true)
    // Stays 0 when the attribute does not resolve in the theme.
    return value.resourceId
}
