/*
 * Turns a millisecond duration into zero-padded clock text, adding an hours field only when the
 * wrapped hour count is nonzero.
 */
package app.garnerex

import java.util.Locale
import java.util.concurrent.TimeUnit

class DurationFormatter : app.media.gallery.DurationFormatter {

    override fun format(
        durationMs: Long,
        locale: Locale
    ): String {

        // Hours wrap at 24, so 90,000,000 ms (25 h) prints as 01:00:00.
        val hours = TimeUnit.MILLISECONDS.toHours(durationMs) % HalfBaseMinSec

        val minutes = TimeUnit.MILLISECONDS.toMinutes(durationMs) % BaseMinSec

        // For example, 125,000 ms gives minutes 2 and seconds 5, printed as 02:05.
        val seconds = TimeUnit.MILLISECONDS.toSeconds(durationMs) % BaseMinSec

        return if (hours != 0L) {
            String.format(locale, TimeFormat, hours, minutes, seconds)

        } else {
            String.format(locale, ShortTimeFormat, minutes, seconds)
        }
    }

    private companion object {
        const val HalfBaseMinSec: Long = 24
        const val BaseMinSec: Long = 60

        const val TimeFormat: String = "%02d:%02d:%02d"
        const val ShortTimeFormat: String = "%02d:%02d"
    }
}
