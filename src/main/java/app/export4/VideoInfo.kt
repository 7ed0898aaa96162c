/*
 * Holds export results: timing, output size, aspect ratio, effects and music, plus one range per
 * source with title, type, duration and start and end in milliseconds.
 */
package app.export4

import android.util.Size
import app.timeline.TimelineEffect
import com.fenriro.sdk.ve.effects.Effects

data class VideoInfo(
    val exportTaskDurationMs: Long,
    val exportedVideoDurationMs: Long,
    val size: Size,
    val aspectRatio: Double,
    val effects: Effects,
    val musicEffects: List<TimelineEffect>,
    val sources: List<VideoInfoRange>) {

    data class VideoInfoRange (
        val title: String?,
        val type: String,
        val duration: Long,
        val startMs: Int,
        val endMs: Int,
    )
}
