package videorange

import com.fenriro.sdk.ve.domain.VideoRecordRange

/**
 * Playing length of the ranges one after another, in ms (each range from its play-from to its
 * play-to time).
 */
fun calculateDuration(ranges: List<VideoRecordRange>): Long = ranges.sumOf { it.getPlaybackDuration() }
