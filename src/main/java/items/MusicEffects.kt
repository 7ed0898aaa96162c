package items

import com.fenriro.sdk.core.effects.fitToDuration
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect

/**
 * True when [current] differs from [original] in anything but its wave data.
 */
fun isModified(current: EditorMusicEffect, original: EditorMusicEffect): Boolean =
    current.copy(waveData = null) != original.copy(waveData = null)

/**
 * [effect] cut to end at [durationMs] of the video, with its fade fitted to what is left.
 */
fun trimToDuration(effect: EditorMusicEffect, durationMs: Long): EditorMusicEffect {
    val effectDurationMs = minOf(effect.effectDurationMs, durationMs - effect.startOnTimelineMs).coerceAtLeast(0L)
    return effect.copy(
        effectDurationMs = effectDurationMs,
        fadeEffect = effect.fadeEffect.fitToDuration(effectDurationMs)
    )
}
