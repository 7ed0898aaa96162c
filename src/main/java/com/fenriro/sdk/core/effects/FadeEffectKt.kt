package com.fenriro.sdk.core.effects

import kotlin.math.roundToLong
import kotlin.ranges.coerceIn

/**
 * Returns true if and only if fade in effect is set
 */
fun FadeEffect.hasFadeIn(): Boolean = fadeInDurationMs > 0L

/**
 * Returns true if and only if fade out effect is set
 */
fun FadeEffect.hasFadeOut(): Boolean = fadeOutDurationMs > 0L

/**
 * Returns true if and only if both fade effects are empty
 */
fun FadeEffect.isEmpty(): Boolean = fadeInDurationMs == 0L && fadeOutDurationMs == 0L

/**
 * Shrink [FadeEffect] to fit it into [trackDuration].
 * Each effect is shrink to half of [trackDuration] in any case.
 * Main idea is to make fade in and fade out effects singular if [trackDuration] is enough.
 * Also, if [trackDuration] is enough for both effects they should not be changed.
 *
 * @param trackDuration track duration to fit [FadeEffect] to
 * @return [FadeEffect] fitted into [trackDuration]
 */
fun FadeEffect.fitToDuration(trackDuration: Long): FadeEffect =
    when {
        // An empty effect fits any duration, so an equal copy is returned unchanged.
        isEmpty() -> copy()
        // Strictly shorter than the track, but each fade is still capped at half: 900+100 in 1200
        // gives 600+100.
        fadeInDurationMs + fadeOutDurationMs < trackDuration ->
            copy(
                fadeInDurationMs = fadeInDurationMs.coerceIn(0L, trackDuration / 2),
                fadeOutDurationMs = fadeOutDurationMs.coerceIn(0L, trackDuration / 2)
            )
        // Equal fades split the track exactly: 1001 gives 501+500, so the sum always equals
        // trackDuration.
        fadeInDurationMs == fadeOutDurationMs ->
            (trackDuration / 2f).roundToLong().let { halfTrackDuration ->
                FadeEffect(
                    fadeInDurationMs = halfTrackDuration,
                    fadeOutDurationMs = trackDuration - halfTrackDuration
                )
            }
        else -> {
            // Scales both fades proportionally, then caps each at half: 300+100 in 200 gives
            // 150+50, then 100+50.
            val shrinkFactor = trackDuration.toDouble() / (fadeInDurationMs + fadeOutDurationMs)
            FadeEffect(
                fadeInDurationMs = (fadeInDurationMs * shrinkFactor).roundToLong()
                    .coerceIn(0L, trackDuration / 2),
                fadeOutDurationMs = (fadeOutDurationMs * shrinkFactor).roundToLong()
                    .coerceIn(0L, trackDuration / 2)
            )
        }
    }
