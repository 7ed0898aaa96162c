package effects.util

import java.util.concurrent.TimeUnit

/**
 * Durations of the exporter's speed slots: one slot is one millisecond of source played at a speed.
 */
object FrameTiming {

    /**
     * Microseconds that [slots] milliseconds of source last when played at [speed], e.g. 1 slot at
     * speed 2 lasts 500 µs.
     */
    @JvmStatic
    fun frameDurationUs(slots: Int, speed: Float): Long =
        (TimeUnit.MILLISECONDS.toMicros(slots.toLong()) / speed).toLong()
}
