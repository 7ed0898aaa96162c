/*
 * Holds one timer duration in milliseconds, with data-class value equality.
 */
package camera

data class TimerEntry(
    val durationMs: Long
)
