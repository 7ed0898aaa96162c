/*
 * Contract that turns a same-day index and a creation timestamp into a title.
 */
package app.editor

interface DayLabelFormatter {
    fun formatDayTitle(sameDayIndex: Int, creationTimestampMs: Long): String
}
