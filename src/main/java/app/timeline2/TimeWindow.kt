/*
 * Holds a time span in microseconds and its derived length.
 */
package app.timeline2

class TimeWindow(
    val startUs: Long,
    val endUs: Long
) {
    val durationUs: Long = endUs - startUs
}
