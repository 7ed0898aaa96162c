package effects.util

import com.fenriro.sdk.ve.domain.TimeBundle
import com.fenriro.sdk.ve.domain.VideoRecordRange
import java.util.concurrent.TimeUnit

/**
 * Maps between the timeline (the played parts of all ranges back to back, in ms) and
 * [TimeBundle]s: window = index of the range, time = position in that range's played part in ms,
 * as the player reports it and the export draws it. Example: ranges playing 1000..3000 and 0..4000
 * give a 6000 ms timeline, and timeline 2500 is TimeBundle(1, 500).
 */
class DurationHelper {

    @Volatile
    private var ranges: List<VideoRecordRange> = emptyList()

    fun setRanges(ranges: List<VideoRecordRange>) {
        this.ranges = ranges.toList()
    }

    fun totalDurationMs(): Long = ranges.sumOf { it.getPlaybackDuration() }

    /** Timeline position where the range at [index] starts; past the last range, the total. */
    fun getRangeStartMs(index: Int): Int =
        ranges.take(index.coerceAtLeast(0)).sumOf { it.getPlaybackDuration() }.toInt()

    /**
     * The bundle at a timeline position. A position on a boundary belongs to the next range;
     * positions before 0 or past the end are clamped to the first start or the last end.
     */
    fun getTimeBundle(positionMs: Int): TimeBundle {
        val current = ranges
        if (current.isEmpty()) return TimeBundle(0, positionMs)
        var start = 0L
        current.forEachIndexed { index, range ->
            val end = start + range.getPlaybackDuration()
            if (positionMs < end || index == current.lastIndex) {
                val offset = (positionMs - start).coerceAtMost(range.getPlaybackDuration()).coerceAtLeast(0L)
                return TimeBundle(index, offset.toInt())
            }
            start = end
        }
        return TimeBundle(current.lastIndex, current.last().getPlaybackDuration().toInt())
    }

    /**
     * The timeline position of a [time] in the played part of the range at [window], clamped to it.
     */
    fun getTotalPosition(window: Int, time: Int): Int {
        val current = ranges
        if (current.isEmpty()) return time
        if (window < 0) return 0
        if (window > current.lastIndex) return totalDurationMs().toInt()
        val range = current[window]
        val offset = time.toLong().coerceAtMost(range.getPlaybackDuration()).coerceAtLeast(0L)
        return (getRangeStartMs(window) + offset).toInt()
    }

    fun getPositionMs(bundle: TimeBundle): Int = getTotalPosition(bundle.window, bundle.time)

    fun positionOf(window: Int, time: Int): Long = getTotalPosition(window, time).toLong()

    fun toPosition(bundle: TimeBundle): Long = getPositionMs(bundle).toLong()

    /** The timeline position of [bundle] in nanoseconds. */
    fun getTotalTime(bundle: TimeBundle): Long =
        TimeUnit.MILLISECONDS.toNanos(getPositionMs(bundle).toLong())
}
