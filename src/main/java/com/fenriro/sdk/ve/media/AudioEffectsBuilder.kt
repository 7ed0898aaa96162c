/*
 * Turns timeline fade settings and speed effects into ffmpeg-style audio filter strings (afade,
 * atempo), each tied to a clip uuid and a time window in seconds as a FormatterInfo. Both public
 * builders group these entries by uuid into one AudioFormatPipeline per clip, with that clip's
 * entries sorted by startSec.
 */
package com.fenriro.sdk.ve.media

import android.os.ParcelUuid
import effect.timed.SpeedTimedEffect
import app.media2.Rational
import app.timeline.TimelineEffect

private fun List<FormatterInfo>.toEffectSet() = groupBy { it.uuid }
    .filterValues { it.isNotEmpty() }
    .mapValues {
        AudioFormatPipeline(info = it.value.sortedBy { audio -> audio.startSec })
    }

fun List<TimelineEffect>.buildFadeEffects(): Map<ParcelUuid, AudioChain> =
    flatMap { effect ->
        buildList {
            // The value is in milliseconds, read from fadeInDurationMs; a 500 ms fade gives a
            // window from 0 to 500/1000 s and the filter afade=t=in:d=500ms.
            val fadeInSec = effect.fadeEffect.run { fadeInDurationMs }.toLong()
            if (fadeInSec != 0L) {
                add(
                    FormatterInfo(
                        effect.uuid,
                        Rational(0L),
                        Rational(fadeInSec, 1000L),
                        "afade=t=in:d=${fadeInSec}ms"
                    )
                )
            }

            val fadeOutSec = effect.fadeEffect.run { fadeOutDurationMs }.toLong()
            if (fadeOutSec != 0L) {
                // Fade-out starts its own duration before the clip's normal-speed length, e.g. a
                // 10000 ms clip with a 2000 ms fade starts at 8000/1000 s, and its window stays
                // open up to Long.MAX_VALUE.
                val startSec = effect.normalSpeedEffectDurationMs.toLong() - fadeOutSec
                add(
                    FormatterInfo(
                        effect.uuid,
                        Rational(startSec, 1000L),
                        Rational(Long.MAX_VALUE),
                        "afade=t=out:st=${startSec}ms:d=${fadeOutSec}ms"
                    )
                )
            }
        }
    }.toEffectSet()

/**
 * The receiver list is indexed by the window numbers of each speed effect, so its order must match
 * those indices.
 */
fun List<TimelineEffect>.buildSpeedEffects(
    speed: Iterable<SpeedTimedEffect>
): Map<ParcelUuid, AudioChain> =
    speed.sortedBy { it.startTotal }
        .flatMap { buildTempoSegments(it, this) }
        .toEffectSet()

private fun buildTempoSegments(
    speed: SpeedTimedEffect,
    audios: List<TimelineEffect>
): List<FormatterInfo> =
    List(speed.endWindow - speed.startWindow + 1) {
        // One entry is made per window from startWindow to endWindow inclusive, e.g. windows 2..4
        // give three entries.
        val currentWindowIndex = it + speed.startWindow
        // Only the first window starts at startTime and only the last ends at endTime; inner
        // windows run from 0 to Int.MAX_VALUE ms, covering the whole clip, and a single window
        // gets both bounds.
        val currentWindowStart = if (currentWindowIndex == speed.startWindow) {
            speed.startTime
        } else {
            0
        }
        val currentWindowEnd = if (currentWindowIndex == speed.endWindow) {
            speed.endTime
        } else {
            Int.MAX_VALUE
        }

        // A window index with no matching clip yields null, which filterNotNull then drops.
        if (currentWindowIndex in audios.indices) {
            FormatterInfo(
                audios[currentWindowIndex].uuid,
                Rational(currentWindowStart.toLong(), 1000),
                Rational(currentWindowEnd.toLong(), 1000),
                "atempo=${speed.speed}"
            )
        } else {
            null
        }
    }.filterNotNull()
