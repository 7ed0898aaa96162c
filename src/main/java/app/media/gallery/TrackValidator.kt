package app.media.gallery

import android.net.Uri

/**
 * Checks if the track at the given uri can be processed.
 */
interface TrackValidator {
    /**
     * minTrackDurationMs is compared with the track duration in milliseconds.
     */
    fun validate(trackUri: Uri, minTrackDurationMs: Long): TrackValidationResult
}
