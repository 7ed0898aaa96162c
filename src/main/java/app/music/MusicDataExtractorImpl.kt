/*
 * Reads the decoded audio samples and the duration of a media uri. Read failures become empty
 * results instead of exceptions. Sample extraction runs on the IO dispatcher. Its result is
 * repackaged as a sample rate, a channel count and 16-bit samples. Duration reading is synchronous
 * and delegates to the injected reader.
 */
package app.music

import android.content.Context
import android.net.Uri
import android.util.Log
import app.media.MediaDurationReader
import app.media2.AudioSamples
import app.media2.MediaMetadataSource
import com.fenriro.sdk.ve.media.AudioData
import com.fenriro.sdk.ve.media.AudioExtractor
import com.fenriro.sdk.ve.media.AudioExtractor.ResampleMode
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MusicDataExtractorImpl(private val context: Context, private val audioDurationExtractor: MediaDurationReader) : MediaMetadataSource {

    override suspend fun getMetadata(uri: Uri, reduce: Boolean): AudioSamples? = withContext(Dispatchers.IO) {
        return@withContext try {
            var res: AudioData?
            if (reduce) {
                res = AudioExtractor.extract(context, uri, ResampleMode.REDUCED)
            } else {
                res = AudioExtractor.extract(context, uri)
            }
            // A null extraction result gives null rather than an empty sample set.
            res?.let {
                AudioSamples(
                    it.sampleRate,
                    it.channels,
                    it.toShortArray()
                )
            }

        } catch (e: IOException) {
            // Only IOException is turned into null here; other exceptions still reach the caller.
            Log.w(TAG, "Exception on extracting sound raw data: ${e.message}")
            null
        }
    }

    override fun getDuration(uri: Uri): Long {
        // Stays 0 when the reader throws IllegalArgumentException or IOException, so callers get 0
        // instead of an error.
        var duration: Long = 0
        try {
            duration = audioDurationExtractor.getDurationMs(context, uri)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "DurationExtractor exception: ${e.message}");
        } catch (e: IOException) {
            Log.w(TAG, "DurationExtractor exception: ${e.message}");
        }

        return duration;
    }

    companion object {
        private const val TAG = "MusicDataExtractorImpl"
    }
}
