/*
 * Holds a start and an end position, each a window plus a time within that window and a total, and
 * tests whether a TimeBundle falls inside. Windows strictly between start and end match at any
 * time, and only boundary windows compare the time.
 */
package effect.timed

import com.fenriro.sdk.ve.domain.TimeBundle

open class TimedRange protected constructor(
    var startWindow: Int,
    var startTime: Int,
    var startTotal: Int,
    var endWindow: Int,
    var endTime: Int,
    var endTotal: Int
) {

    fun isActiveAt(timeBundle: TimeBundle): Boolean {
        val w = timeBundle.window
        val t = timeBundle.time

        // Shortcut for windows strictly between start and end: with start 2 and end 5, windows 3
        // and 4 return true whatever the time.
        if (w < endWindow && startWindow + 1 <= w) {
            return true
        }

        val startEqEndWindow: Boolean = w == startWindow
        val endEqWindow: Boolean = w == endWindow
        return when {
            // When the start and end share a window, the time must lie in the inclusive interval.
            startEqEndWindow && endEqWindow -> t in startTime..endTime
            startEqEndWindow -> t >= startTime
            endEqWindow -> t <= endTime
            else -> false
        }
    }

    fun hasUnboundedEnd(): Boolean {
        // Int.MAX_VALUE in either field counts as open-ended, which matches the subclasses'
        // default end bundles.
        return endWindow == Int.MAX_VALUE || endTime == Int.MAX_VALUE
    }

    override fun toString(): String {
        return ", startWindow = $startWindow" +
                ", startTime = $startTime" +
                ", startTotal = $startTotal" +
                ", endWindow = $endWindow" +
                ", endTime = $endTime" +
                ", endTotal = $endTotal"
    }
}
