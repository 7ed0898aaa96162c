/*
 * Reads a media track's duration in microseconds with MediaExtractor, from either a Uri or a file
 * path, choosing the first video or audio track according to the constructor flag. Both entry
 * points open an extractor and pass it to readDurationUs. That method releases the extractor on
 * its normal paths, while the callers release it themselves only when an exception escapes.
 * Durations for content Uris are memoized in the shared DurationCache; other Uris and all paths
 * are read again on every call. The Ms variants truncate the microsecond result through TimeUnit.
 */
package app.media

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import app.android.isContentUrl
import java.util.concurrent.TimeUnit

/**
 * Extracts duration from audio and video resources
 */
class MediaDurationReader(private val video: Boolean = true) {

    private companion object {
        private const val DURATION = MediaFormat.KEY_DURATION
        const val MEDIA_VIDEO_TYPE = "video/"
        const val MEDIA_AUDIO_TYPE = "audio/"
    }

    /**
     * Uses the track format's duration key when it is present; otherwise it estimates the duration
     * from sample timestamps.
     */
    private fun readDurationUs(extractor: MediaExtractor): Long {
        //TODO: Check duration across all tracks
        val videoTrack = findTrackIndex(extractor, if (video) MEDIA_VIDEO_TYPE else MEDIA_AUDIO_TYPE)
        extractor.selectTrack(videoTrack)

        val mediaFormat = extractor.getTrackFormat(videoTrack)
        return if (mediaFormat.containsKey(DURATION)) {
            extractor.release()
            mediaFormat.getLong(DURATION)
        } else {
            // Seeks to the last sync sample and keeps the largest timestamp among the remaining
            // samples, so only the tail of the track is scanned.
            extractor.seekTo(Long.MAX_VALUE, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            var maxSampleTime: Long = extractor.sampleTime
            while (extractor.advance()) {
                maxSampleTime = maxOf(maxSampleTime, extractor.sampleTime)
            }
            extractor.release()
            maxSampleTime
        }
    }

    private fun readDurationFromUri(context: Context, uri: Uri, headers: Map<String, String>?): Long {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(context, uri, headers)
            return readDurationUs(extractor)
        } catch (e: Throwable) {
            extractor.release()
            throw e
        }
    }

    /**
     * Returns -1 when no track's MIME type matches the prefix.
     */
    private fun findTrackIndex(extractor: MediaExtractor, prefix: String): Int {
        // Find the first track whose MIME type starts with the prefix
        for (index in 0 until extractor.trackCount) {
            val mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
            if (mime?.startsWith(prefix) == true) {
                return index
            }
        }
        return -1
    }

    /**
     * Returns duration in microseconds
     */
    fun getCachedDurationUs(context: Context, uri: Uri, headers: Map<String, String>?): Long {
        if (!uri.isContentUrl()) {
            return readDurationFromUri(context, uri, headers)
        }
        // The key includes the video flag, so the video and audio durations of the same Uri are
        // cached separately.
        val cacheKey = CacheKey(uri, video)
        return DurationCache.getCache().get(cacheKey) ?: run {
            val duration = readDurationFromUri(context, uri, headers)
            DurationCache.getCache().put(cacheKey, duration)
            duration
        }
    }

    fun getDurationUsFromPath(path: String): Long {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(path)
            return readDurationUs(extractor)
        } catch (e: Throwable) {
            extractor.release()
            throw e
        }
    }

    fun getDurationMs(context: Context, uri: Uri, headers: Map<String, String>? = null): Long {
        // Truncates rather than rounds; for example, 1999 µs becomes 1 ms.
        return TimeUnit.MICROSECONDS.toMillis(getCachedDurationUs(context, uri, headers))
    }

    fun getDurationMsFromPath(path: String): Long {
        return TimeUnit.MICROSECONDS.toMillis(getDurationUsFromPath(path))
    }
}
