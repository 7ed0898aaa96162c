/*
 * Formats a millisecond duration as h:mm:ss.d, or m:ss.d when the hour is zero, by truncating each
 * unit; hours wrap at 24.
 */
package app.format

import app.media.gallery.DurationFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit

class FullDurationFormatter : DurationFormatter {

    override fun format(durationMs: Long, locale: Locale): String {
        val hours = TimeUnit.MILLISECONDS.toHours(durationMs) % 24
        val minutes = TimeUnit.MILLISECONDS.toMinutes(durationMs) % 60
        val seconds = TimeUnit.MILLISECONDS.toSeconds(durationMs) % 60
        // Keeps only the tenths digit, by truncation. For example, 3,723,456 ms gives hours 1,
        // minutes 2, seconds 3 and hundredth 4, printed as 1:02:03.4.
        val hundredth = durationMs % 1000 / 100
        return if (hours != 0L) {
            String.format(
                "%d:%02d:%02d.%d", hours, minutes, seconds, hundredth
            )
        } else {
            String.format("%d:%02d.%d", minutes, seconds, hundredth)
        }
    }
}
