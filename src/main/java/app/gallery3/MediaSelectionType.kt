/*
 * Maps each selection kind to the media types it allows and a plural resource for its caption;
 * EMPTY allows no type and yields an empty caption.
 */
package app.gallery3

import android.content.Context
import app.resources.R
import com.fenriro.sdk.core.media.MediaType

enum class MediaSelectionType(
    val mediaTypes: ArrayList<MediaType>,
    private val selectionPluralRes: Int
) {
    VIDEO(
        arrayListOf(MediaType.Video),
        R.plurals.selected_videos
    ),
    IMAGE(
        arrayListOf(MediaType.Image),
        R.plurals.selected_images
    ),
    MIX(
        arrayListOf(MediaType.Image, MediaType.Video),
        R.plurals.selected_media
    ),
    EMPTY(arrayListOf(), 0);

    fun getSelectionText(context: Context, selectionSize: Int): String {
        return when (selectionPluralRes) {
            // A resource id of 0 marks EMPTY; any other id's quantity text serves as a format
            // string for the count, e.g. 3 fills its placeholder.
            0 -> ""
            else -> String.format(
                context.resources.getQuantityText(selectionPluralRes, selectionSize).toString(),
                selectionSize
            )
        }
    }
}
