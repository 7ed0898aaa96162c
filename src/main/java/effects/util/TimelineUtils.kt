/*
 * Maps between source-media time and timeline time under speed effects. getTimelineDurationMs
 * spends a source-length budget across the bounded effects in iteration order and adds up timeline
 * time. getSourcePositionMs maps the other way by overlapping a window with each effect. The
 * Rational wrappers scale by defaultStep, truncate to whole milliseconds, and return a Rational
 * over 1000.
 */
package effects.util

import app.media2.Rational
import effect.timed.SpeedTimedEffect

/**
 * Scale factor between a Rational time and whole milliseconds.
 */
private val defaultStep = Rational(1000, 1)

/**
 * Calculates timeline duration with speed effects [SpeedTimedEffect].
 * [initialPositionMs] position in source media
 */
fun Iterable<SpeedTimedEffect>.getTimelineDurationMs(
    initialPositionMs: Long,
    offsetMs: Long = 0
): Long {
    // position is the source time not yet spent, and result is the timeline time built so far.
    var position: Long = initialPositionMs
    var result: Long = 0
    var previous: SpeedTimedEffect? = null
    run breaking@ {
        forEach { current: SpeedTimedEffect ->
            if (current.hasUnboundedEnd().not() && current.endTotal >= offsetMs) {
                val startCurrent = current.startTotal.toLong().coerceAtLeast(offsetMs)
                // The gap before this effect runs at normal speed. It is measured from the
                // previous effect's end or from offsetMs, and clamped to between 0 and the
                // remaining budget.
                val goCurrent = if (previous == null) {
                    // Normal speed effect left
                    startCurrent - offsetMs
                } else {
                    val startPrevious = previous!!.endTotal.toLong().coerceAtLeast(offsetMs)
                    startCurrent - startPrevious
                }.coerceIn(0, position)
                result += goCurrent
                position -= goCurrent
                val remainderEffect = (current.endTotal - startCurrent).toFloat()
                val remainderTimeLine = position.toFloat()
                // Worked case: effect 1000–3000 at speed 2, offset 0, budget 5000. The gap of 1000
                // leaves 4000. The effect needs 2000/2 = 1000 of source, so 2000 of timeline is
                // added and position becomes 3000. The final total is 6000.
                if (remainderEffect / current.speed > remainderTimeLine) {
                    result += (remainderTimeLine * current.speed).toLong()
                    position = 0
                } else {
                    result += current.endTotal - startCurrent
                    position -= (remainderEffect / current.speed).toLong()
                }
                // Stops as soon as the budget is spent, so later effects add nothing.
                if (position == 0L) {
                    return@breaking
                }
                previous = current
            }
        }
    }
    // Source time left after the last effect maps one to one onto the timeline.
    result += position
    return result
}

/**
 * Calculates timeline duration with speed effects [SpeedTimedEffect].
 * [initialPosition] position in source media
 */
fun Iterable<SpeedTimedEffect>.getTimelineDuration(initialPosition: Rational): Rational {
    //round down
    val durationMs = getTimelineDurationMs(
        initialPositionMs = initialPosition.times(defaultStep).toLong(),
    )
    // For example, an input of 5/2 becomes 2500 ms and comes back as 2500/1000.
    return Rational(durationMs, defaultStep.numerator)
}

/**
 * Calculates source position with speed effects [SpeedTimedEffect]
 * [initialPositionMs] position in timeline media
 */
fun Iterable<SpeedTimedEffect>.getSourcePositionMs(
    initialPositionMs: Long,
    offsetMs: Long = 0
): Long {
    var position: Long = initialPositionMs
    var result: Long = 0
    run breaking@ {
        forEach { current ->
            if (current.hasUnboundedEnd()) return@forEach
            // The overlap of the window [offsetMs, offsetMs + initialPositionMs] with the effect's
            // span; no overlap gives a duration of zero or less, which is ignored.
            val startCurrent = offsetMs.coerceAtLeast(current.startTotal.toLong())
            val endCurrent = (offsetMs + initialPositionMs).coerceAtMost(current.endTotal.toLong())
            val duration = endCurrent - startCurrent
            if (duration > 0) {
                result += (duration / current.speed).toLong()
                position -= duration
                if (position == 0L) return@breaking
            }
        }
    }
    result += position
    return result
}

/**
 * Calculates source position with speed effects [SpeedTimedEffect]
 * [initialPosition] position in timeline media
 */
fun Iterable<SpeedTimedEffect>.getSourcePosition(initialPosition: Rational): Rational {
    //round down
    val position = getSourcePositionMs(
        initialPosition.times(defaultStep).toLong(),
    )
    return Rational(position, defaultStep.numerator)
}
