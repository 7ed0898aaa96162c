package app.audio.decode

import android.content.Context
import android.net.Uri
import com.fenriro.sdk.ve.media.FFmpegMediaExtractor
import java.io.IOException

internal class SyncSeekExtractor private constructor(
    private val extractor: FFmpegMediaExtractor
) {

    /**
     * Find a closest previous sync point for given initial time
     *
     * @param initialEndUs initial time in microseconds
     * @return previous sync point time in range [initialEndUs, previous know sync point]
     */
    fun findPreviousSync(initialEndUs: Long): Long {
        // If the value at the requested time is not before it, that time is returned unchanged.
        extractor.seekTo(initialEndUs)
        return if (extractor.currentSampleTime >= initialEndUs) {
            initialEndUs
        } else {
            // Stays Long.MIN_VALUE when no value read in the loop is at or before initialEndUs.
            var previousSyncUs = Long.MIN_VALUE
            // Keeps the largest value not past initialEndUs, reading until advance() returns false or
            // isIFrame() returns true.
            do {
                extractor.currentSampleTime.also { syncTimeUs ->
                    if (syncTimeUs <= initialEndUs) {
                        previousSyncUs = maxOf(syncTimeUs, previousSyncUs)
                    }
                }
            } while (extractor.advance() && !extractor.isIFrame())
            previousSyncUs
        }
    }

    /**
     * Find a closest next sync point for given initial time
     *
     * @param initialStartUs initial time in microseconds
     * @return next sync point time in range [initialStartUs; next know sync point]
     */
    fun findNextSync(initialStartUs: Long): Long {
        extractor.seekTo(initialStartUs)
        // The fast path is skipped for Long.MIN_VALUE, so that input always goes through the loop.
        var resultSyncTimeUs: Long = if (extractor.currentSampleTime >= initialStartUs && initialStartUs != Long.MIN_VALUE) {
            extractor.currentSampleTime
        } else {
            var minNextSyncTime = Long.MAX_VALUE
            var lastSyncTimeUs: Long
            do {
                lastSyncTimeUs = extractor.currentSampleTime.also {
                    if (it >= initialStartUs) {
                        minNextSyncTime = minOf(it, minNextSyncTime)
                    }
                }
            } while (extractor.advance() && !extractor.isIFrame())

            // Prefers the smallest value at or after initialStartUs. Otherwise it takes the
            // current value unless it is -1, and then the last value read.
            when {
                minNextSyncTime != Long.MAX_VALUE -> minNextSyncTime
                extractor.currentSampleTime != -1L -> extractor.currentSampleTime
                else -> lastSyncTimeUs
            }
        }
        return resultSyncTimeUs
    }

    fun close() {
        extractor.release()
    }

    companion object Factory {
        fun create(context: Context, uri: Uri, isVideo: Boolean): SyncSeekExtractor {
            // A null result from the factory is turned into an IOException.
            val extractor = FFmpegMediaExtractor.create(context, uri, isVideo)
                ?: throw IOException("Failed to instantiate extractor")
            return SyncSeekExtractor(extractor)
        }
    }
}
