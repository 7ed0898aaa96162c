/*
 * Supplies android.resource URIs for category background drawables, chosen at random from a fixed
 * list.
 */
package app.belnoro

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import app.resources.R

/** Provides random uri of the resource */
object ResourceUriProvider {

    /**
     * There are twenty entries; pickResourceUri draws from them with replacement, so neighbouring
     * categories may get the same background.
     */
    private val resourceIds: List<Int> = listOf(
        R.drawable.category_background_1,
        R.drawable.category_background_2,
        R.drawable.category_background_3,
        R.drawable.category_background_4,
        R.drawable.category_background_5,
        R.drawable.category_background_6,
        R.drawable.category_background_7,
        R.drawable.category_background_8,
        R.drawable.category_background_9,
        R.drawable.category_background_10,
        R.drawable.category_background_11,
        R.drawable.category_background_12,
        R.drawable.category_background_13,
        R.drawable.category_background_14,
        R.drawable.category_background_15,
        R.drawable.category_background_16,
        R.drawable.category_background_17,
        R.drawable.category_background_18,
        R.drawable.category_background_19,
        R.drawable.category_background_20,
    )

    fun pickResourceUri(context: Context): Uri {
        val resourceId =
            resourceIds.random() // Pick a random resource

        // construct the uri using the resource id
        return Uri.Builder()
            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(context.resources.getResourcePackageName(resourceId))
            .appendPath(context.resources.getResourceTypeName(resourceId))
            .appendPath(context.resources.getResourceEntryName(resourceId))
            .build()
    }
}
