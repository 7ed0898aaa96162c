/*
 * Looks up resources by name and opens content Uris for reading, turning lookup failures into a
 * logged null.
 */
package app.android

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.util.Log
import java.io.FileNotFoundException

/**
 * Gets Resource ID by name
 * @param type like "array"
 */
fun /* app.android. */Context.getResourceId(name: String, type: String): Int? = try {
    when (val id = resources.getIdentifier(name, type, packageName)) {
        // getIdentifier returns 0 when no resource has this name and type, and that maps to null.
        0 -> null
        else -> id
    }
} catch (ex: Resources.NotFoundException) {
    Log.w("Context", "Cannot get resource id by name = $type/$name")
    null
}

fun /* app.android. */Context.openReadDescriptor(uri: Uri) = try {
    contentResolver.openFileDescriptor(uri, "r")
} catch (e: FileNotFoundException) {
    Log.w("ReadFileDescriptor", e)
    // A missing file yields null instead of throwing, so callers must check the result.
    null
}
