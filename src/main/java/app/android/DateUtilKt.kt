/*
 * Checks whether two dates fall on the same day, using the default zone's raw offset.
 */
package app.android

import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

private val MILLIS_PER_DAY = TimeUnit.DAYS.toMillis(1)
private val localZoneOffset: Int = TimeZone.getDefault().rawOffset

fun /* app.android. */Date.isSameDay(toDate: Date): Boolean {
    // For example, with offset 0, times of 86399999 and 86400000 ms give days 0 and 1, so the
    // result is false.
    return (time + localZoneOffset) / MILLIS_PER_DAY == (toDate.time + localZoneOffset) / MILLIS_PER_DAY
}
