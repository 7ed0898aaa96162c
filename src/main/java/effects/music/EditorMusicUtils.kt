/*
 * Extension helpers for EditorMusicEffect. They turn its source window into percentages of the
 * source length, compare two effects field by field, and rebuild its timeline duration through the
 * speed effects by way of getTimelineDurationMs.
 */
package effects.music

import android.util.Range
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import effect.timed.SpeedTimedEffect
import effects.util.getTimelineDurationMs

/**
 * Both ends are percentages of sourceDurationMs. For example, a start of 2000, a normal-speed
 * duration of 3000 and a source of 10000 give Range(20, 50).
 */
fun EditorMusicEffect.getSourceRangePercent(): Range<Float> {
    val fullTimelineDuration = sourceDurationMs
    val endTimeMs = startOnSourceMs + normalSpeedEffectDurationMs
    return Range(
        startOnSourceMs.toFloat() / fullTimelineDuration * 100,
        endTimeMs.toFloat() / fullTimelineDuration * 100
    )
}

/**
 * True when any listed field differs; the comparison ignores every property not listed here.
 */
fun EditorMusicEffect.hasChanged(other: EditorMusicEffect) = uuid != other.uuid
        || sourceUri != other.sourceUri
        || effectDurationMs != other.effectDurationMs
        || startOnSourceMs != other.startOnSourceMs
        || startOnTimelineMs != other.startOnTimelineMs
        || volume != other.volume
        || timelineIndex != other.timelineIndex
        || playUri != other.playUri
        || normalSpeedEffectDurationMs != other.normalSpeedEffectDurationMs
        || equalizerEffect != other.equalizerEffect
        || sourceTitle != other.sourceTitle
        || sourceDurationMs != other.sourceDurationMs

/**
 * Only effectDurationMs changes: the normal-speed source length is mapped through the speed
 * effects, starting from the effect's timeline start.
 */
fun EditorMusicEffect.withSpeedEffects(speedEffects: List<SpeedTimedEffect>): EditorMusicEffect {
    val effectDurationMs = speedEffects.getTimelineDurationMs(
        initialPositionMs = this.normalSpeedEffectDurationMs,
        offsetMs = this.startOnTimelineMs,
    )

    return copy(effectDurationMs = effectDurationMs)
}
