/*
 * Formats a millisecond duration as h:mm:ss.d, or m:ss.d when the hour is zero, but rounds the
 * tenths digit and carries any overflow up through seconds, minutes and hours before printing.
 */
package app.format

import app.media.gallery.DurationFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong

class RoundedDurationFormatter : DurationFormatter {

    override fun format(durationMs: Long, locale: Locale): String {
        // Rounds the leftover milliseconds to tenths. For 59,960 ms this gives 9.6, rounded to 10,
        // which becomes 0 with one second carried; seconds then reach 60, wrap to 0 and carry a
        // minute, so the result is 1:00.0.
        var hundredth = (durationMs % 1000 / 100f).roundToLong()
        var addSeconds = 0L
        if (hundredth == 10L) {
            hundredth = 0
            addSeconds = 1
        }
        var seconds = TimeUnit.MILLISECONDS.toSeconds(durationMs) % 60 + addSeconds
        val addMinute: Long
        if (seconds >= 60) {
            seconds %= 60
            addMinute = 1
        } else {
            addMinute = 0
        }
        var minutes = TimeUnit.MILLISECONDS.toMinutes(durationMs) % 60 + addMinute
        val addHour: Long
        // A single carry can raise minutes to at most 60, so testing for equality is enough to
        // detect the rollover into hours.
        if (minutes == 60L) {
            minutes %= 60
            addHour = 1
        } else {
            addHour = 0
        }
        val hours = (TimeUnit.MILLISECONDS.toHours(durationMs) + addHour) % 24

        return if (hours != 0L) {
            String.format("%d:%02d:%02d.%d", hours, minutes, seconds, hundredth)
        } else {
            String.format("%d:%02d.%d", minutes, seconds, hundredth)
        }
    }

}
