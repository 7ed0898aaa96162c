/*
 * Maps an effect to its closed millisecond range on the timeline, then derives its volume there,
 * ramping linearly over the fade-in and fade-out.
 */
package app.timeline

import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.core.effects.hasFadeIn
import com.fenriro.sdk.core.effects.hasFadeOut
import com.fenriro.sdk.core.effects.isEmpty

internal fun TimelineEffect.asTimelineRange(): LongRange =
    startOnTimelineMs..startOnTimelineMs + effectDurationMs

internal fun TimelineEffect.getVolumeAt(posOnTimeline: Int): Float {
    val timelineRange = startOnTimelineMs..startOnTimelineMs + effectDurationMs
    return timelineRange.calculateFadeVolume(volume, fadeEffect, posOnTimeline)
}

internal fun LongRange.calculateFadeVolume(
    maxVolume: Float,
    fadeEffect: FadeEffect,
    posOnTimeline: Int
): Float {
    // Fast check
    if (fadeEffect.isEmpty()) {
        return maxVolume.coerceIn(0F, 1F)
    }

    // Positions outside the closed range get volume 0.
    return when (posOnTimeline) {
        in this -> {
            when {
                // Fade-in is tested first, so it wins where both fades overlap. With range
                // 1000..5000, fade-in 500 and volume 0.8, position 1250 gives 0.8*250/500 = 0.4.
                fadeEffect.hasFadeIn() && posOnTimeline <= first + fadeEffect.fadeInDurationMs -> {
                    maxVolume * ((posOnTimeline - first)
                            .toFloat() / fadeEffect.fadeInDurationMs.toFloat())
                }

                // With the same range, a fade-out of 400 starts at 4600. Position 4800 gives
                // 0.8*(1-200/400) = 0.4.
                fadeEffect.hasFadeOut() && posOnTimeline >= last - fadeEffect.fadeOutDurationMs -> {
                    maxVolume * (1F - (posOnTimeline - (last
                            - fadeEffect.fadeOutDurationMs))
                            .toFloat() / fadeEffect.fadeOutDurationMs)
                }

                else -> maxVolume.coerceIn(0F, 1F)
            }
        }

        else -> 0F
    }
}
