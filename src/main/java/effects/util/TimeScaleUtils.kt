package effects.util

/**
 * Source time mapped through a speed factor onto the output timeline.
 */
object TimeScaleUtils {

    /**
     * [nanos] of source played at [scale] times the normal speed, e.g. 500 ms at speed 2 gives 250 ms.
     */
    @JvmStatic
    fun scaleNanos(nanos: Int, scale: Float): Long = (nanos / scale.toDouble()).toLong()
}
