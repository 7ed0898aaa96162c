/*
 * Converts recorded video ranges into time windows and maps positions inside a window onto one
 * continuous timeline. Call setVideoRanges before get or toGlobalPosition, since it fills both the
 * windows and their offsets.
 */
package app.timeline2

import android.content.Context
import app.android.TimeUtils
import app.audio.decode.CachedSeekExtractor
import com.fenriro.sdk.ve.domain.VideoRecordRange

class VideoTimeline(
    private val context: Context
) {
    // Start position of each window on the global timeline, in ms
    private var windowOffsets: List<Long> = emptyList()
    var windows: List<TimeWindow> = emptyList()
        private set

    operator fun get(window: Int): TimeWindow = windows[window]

    /**
     * Window 1 at 500 ms with offsets [0, 2000, 5000] gives 2500 ms.
     */
    fun toGlobalPosition(currentWindow: Int, currentPositionMs: Long): Long {
        return windowOffsets[currentWindow] + currentPositionMs
    }

    fun setVideoRanges(videoRanges: List<VideoRecordRange>) {
        // Ranges sharing a URI share one extractor.
        val videoRangeMap = videoRanges.associateBy { it.getContentUri() }
        val extractors = videoRangeMap.mapValues { (uri, _) ->
            CachedSeekExtractor(context, uri, true)
        }
        windows = videoRanges.map {
            // Any failure while reading sync times falls back to the range's unsnapped bounds.
            runCatching {
                val cachedSeekExtractor = extractors.getValue(it.getContentUri())
                val startUs = cachedSeekExtractor.nextSyncTime(TimeUtils.msToUs(it.getPlayFromMs()))
                val endUs = cachedSeekExtractor.previousSyncTime(TimeUtils.msToUs(it.getPlayToMs() + 1))
                TimeWindow(
                    startUs = startUs,
                    endUs = endUs
                )
            }.getOrNull() ?: TimeWindow(
                startUs = TimeUtils.msToUs(it.getPlayFromMs()),
                endUs = TimeUtils.msToUs(it.getPlayToMs())
            )
        }
        extractors.values.forEach { it.close() }

        // Running sums of every window's duration except the last, in ms: durations 2000, 3000 and
        // 1000 give [0, 2000, 5000].
        windowOffsets = windows.dropLast(1)
            .map { TimeUtils.usToMs(it.durationUs) }
            .runningFold(0L) { sum, elem -> sum + elem }
    }
}
