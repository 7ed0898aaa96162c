/*
 * Android Context helpers: one looks up a drawable resource id by its name, the other builds an
 * android.resource URI for a resource id.
 */
package app.media3

import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.util.Log
import androidx.annotation.AnyRes

fun Context.getDrawableId(name: String): Int? {
    return try {
        val resourceId = resources.getIdentifier(name, "drawable", packageName)
        // getIdentifier returns 0 when no such drawable exists, and that is mapped to null.
        resourceId.takeIf { it != 0 }
    } catch (e: Resources.NotFoundException) {
        Log.w("Context", "Cannot get drawable resource id by name = $name")
        null
    }
}

@Throws(Resources.NotFoundException::class)
fun Context.getResourceUri(@AnyRes resId: Int): Uri {
    return resources.run {
        Uri.parse(
            ContentResolver.SCHEME_ANDROID_RESOURCE +
                    "://" + getResourcePackageName(resId)
                    + '/' + getResourceTypeName(resId)
                    + '/' + getResourceEntryName(resId)
        )
    }
}
