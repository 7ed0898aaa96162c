/*
 * Checks a track URI in a fixed order and returns the first failing result: network URLs, non-file
 * URLs, paths not recognised as audio, files whose duration cannot be read, tracks shorter than
 * the minimum, then WAV files that are not PCM. A track that passes every check is ACCEPTABLE. The
 * cheap URI checks run before any file is read.
 */
package app.media.gallery

import android.net.Uri
import android.util.Log
import app.android.isFileUrl
import app.android.isNetworkUrl
import app.media.MediaDurationReader
import app.media.WavHeaderReader
import app.render.MediaType2
import java.io.File
import java.io.IOException
import java.util.Locale

class TrackDataValidator(
    private val audioDurationExtractor: MediaDurationReader
) : TrackValidator {
    override fun validate(trackUri: Uri, minTrackDurationMs: Long): TrackValidationResult {
        if (trackUri.isNetworkUrl()) {
            return TrackValidationResult.NETWORK_URL
        }
        if (!trackUri.isFileUrl()) {
            return TrackValidationResult.WRONG_PATH
        }
        // requireNotNull throws IllegalArgumentException if the path is null.
        val path = requireNotNull(trackUri.path)
        if (MediaType2.fromFileName(path) != MediaType2.AUDIO) {
            return TrackValidationResult.UNSUPPORTED_FORMAT
        }
        // IOException and IllegalArgumentException from the reader are both logged and turned into
        // BROKEN_FILE instead of being thrown.
        val durationMs = try {
            audioDurationExtractor.getDurationMsFromPath(path)
        } catch (wrong: IOException) {
            Log.w(TAG, wrong)
            return TrackValidationResult.BROKEN_FILE
        } catch (wrong: IllegalArgumentException) {
            Log.w(TAG, wrong)
            return TrackValidationResult.BROKEN_FILE
        }
        if (durationMs < minTrackDurationMs) {
            return TrackValidationResult.MIN_DURATION
        }
        // The extension is lowercased with a fixed locale, so "Track.WAV" matches too.
        if (File(path).extension.lowercase(Locale.ENGLISH) == WAV_EXTENSION) {
            // Only PCM wav (audio format 1) is accepted
            val audioFormat = WavHeaderReader.readWavHeader(path)?.audioFormat
            // A header that cannot be read gives null, which also fails this test and yields
            // UNSUPPORTED_FORMAT.
            if (audioFormat?.toInt() != 1) {
                return TrackValidationResult.UNSUPPORTED_FORMAT
            }
        }
        return TrackValidationResult.ACCEPTABLE
    }

    companion object {
        private const val TAG = "TrackDataValidator"
        private const val WAV_EXTENSION = "wav"
    }
}
