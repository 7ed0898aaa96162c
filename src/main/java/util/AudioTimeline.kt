package util

import audio.AudioInput
import effect.timed.SpeedTimedEffect
import app.media2.Rational
import effects.util.getSourcePosition as sourcePositionOf
import effects.util.getSourcePositionMs as sourcePositionMsOf
import effects.util.getTimelineDuration as timelineDurationOf

/** Bytes of one sample of the PCM [encoding] (AudioFormat.ENCODING_*). */
fun getBytesPerSample(encoding: Int): Int = AudioInput.sampleSizeInBytes(encoding)

/** Source position (ms) of the timeline position [positionMs] under the [speedEffects]. */
fun getSourcePositionMs(speedEffects: Iterable<SpeedTimedEffect>, positionMs: Long): Long =
    speedEffects.sourcePositionMsOf(positionMs)

/** Source position of the timeline [position] under the [speedEffects]. */
fun getSourcePosition(speedEffects: Iterable<SpeedTimedEffect>, position: Rational): Rational =
    speedEffects.sourcePositionOf(position)

/** Timeline position of the source [position] under the [speedEffects]. */
fun getTimelineDuration(speedEffects: Iterable<SpeedTimedEffect>, position: Rational): Rational =
    speedEffects.timelineDurationOf(position)
