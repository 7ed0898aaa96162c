/*
 * Contract that turns one set of effects, video ranges, music effects and video volume into a list
 * of ExportParams.
 */
package app.export3

import app.timeline.TimelineEffect
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.effects.Effects

interface ExportPlanner {
    fun plan(
        effects: Effects,
        videoRangeList: VideoRangeList,
        musicEffects: List<TimelineEffect>,
        videoVolume: Float
    ): List<ExportParams>
}
