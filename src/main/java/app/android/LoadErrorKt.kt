/*
 * Maps a track validation result to a localized error message, or to null when the track is
 * ACCEPTABLE.
 */
package app.android

import android.content.Context
import app.media.gallery.TrackValidationResult
import app.media.gallery.TrackValidationResult.*
import ui.R

fun TrackValidationResult.toErrorMessage(context: Context): String? {
    val errorRes = when (this) {
        BROKEN_FILE -> R.string.error_broken_file
        WRONG_PATH -> R.string.error_wrong_path
        NETWORK_URL -> R.string.error_network_url
        UNSUPPORTED_FORMAT -> R.string.error_unsupported_format
        MIN_DURATION -> R.string.error_min_duration
        // 0 means no message, since it is never a valid resource id.
        ACCEPTABLE -> 0
    }

    return if (errorRes != 0) context.getString(errorRes) else null
}
