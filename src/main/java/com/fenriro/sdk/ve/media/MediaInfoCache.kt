/*
 * Caches key frame lists and sample time ranges per Uri. Both methods are synchronized on the
 * object, so only the first call for a Uri reads from the extractor, and later calls return the
 * stored value.
 */
package com.fenriro.sdk.ve.media

import android.net.Uri
import kotlin.math.max

internal object MediaInfoCache {

    private val keyFramesCache = mutableMapOf<Uri, List<Long>>()
    private val timeRangeCache = mutableMapOf<Uri, LongRange>()

    @JvmStatic
    @Synchronized
    fun getKeyFrames(
        uri: Uri,
        extractor: FFmpegMediaExtractor,
    ) = keyFramesCache.getOrPut(uri) {
        KeyFrameReader.getKeyFrameTimestamps(extractor)
    }

    @JvmStatic
    @Synchronized
    fun getTimeRange(
        uri: Uri,
        extractor: FFmpegMediaExtractor,
    ) = timeRangeCache.getOrPut(uri) {
        extractor.seekTo(Long.MIN_VALUE)
        val startUs = extractor.currentSampleTime
        // Seeks near the declared duration, then advances to the last sample, keeping the largest
        // sample time as endUs; the extractor is left past its final sample.
        extractor.seekTo(extractor.trackFormat.getLong("durationUs"))
        var endUs = extractor.currentSampleTime
        while (extractor.advance()) {
            endUs = max(endUs, extractor.currentSampleTime)
        }

        startUs..endUs
    }
}
