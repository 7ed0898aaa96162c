package video.effect

import android.content.Context

/**
 * The id of the resource "fx_<identifier>" of the given type (string, color, drawable), as every
 * effect of the registry names its list resources; 0 when the app has none.
 */
fun Context.effectResource(identifier: String, type: String): Int =
    resources.getIdentifier("fx_$identifier", type, packageName)
