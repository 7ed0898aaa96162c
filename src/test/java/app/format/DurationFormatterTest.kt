/*
 * Fixes the output of four millisecond duration formatters: the gallery/draft one, two timeline
 * formatters that show tenths cut off or rounded, and the music browser's one, imported under an
 * alias.
 */
package app.format

import app.media.gallery.createDurationFormatter
import org.junit.Assert.assertEquals
import org.junit.Test
import app.garnerex.DurationFormatter as MusicDurationFormatter

class DurationFormatterTest {

    @Test
    fun galleryAndDraftDurationsRoundToWholeSecondsHalfUp() {
        val formatter = createDurationFormatter()

        assertEquals("0:00", formatter.format(0))
        // 61_499 ms is 61.499 s, which rounds down to 61 s, shown as 1:01. 61_500 ms rounds up to
        // 62 s.
        assertEquals("1:01", formatter.format(61_499))
        assertEquals("1:02", formatter.format(61_500))
        // rounding carries into the minute instead of showing 0:60
        assertEquals("1:00", formatter.format(59_500))
        assertEquals("1:02:03", formatter.format(3_723_000))
    }

    @Test
    fun timelineDurationShowsTenthsCutOff() {
        val formatter = FullDurationFormatter()

        // 3_456 ms is cut to 3.4, whereas the rounded formatter gives 3.5.
        assertEquals("0:03.4", formatter.format(3_456))
        assertEquals("0:59.9", formatter.format(59_999))
        assertEquals("1:02:03.4", formatter.format(3_723_456))
    }

    @Test
    fun roundedTenthsCarryIntoSecondsMinutesAndHours() {
        val formatter = RoundedDurationFormatter()

        assertEquals("0:03.5", formatter.format(3_456))
        // 960 ms rounds to 1.0 s; 59_960 ms and 3_599_960 ms carry in the same way into the minute
        // and the hour.
        assertEquals("0:01.0", formatter.format(960))
        assertEquals("1:00.0", formatter.format(59_960))
        assertEquals("1:00:00.0", formatter.format(3_599_960))
    }

    @Test
    fun musicBrowserDurationsShowTwoDigitFields() {
        val formatter = MusicDurationFormatter()

        assertEquals("01:05", formatter.format(65_000))
        // 999 ms shows 00:00, so this formatter cuts seconds off rather than rounding.
        assertEquals("00:00", formatter.format(999))
        // hours wrap at 24: 25 h 3 min 7 s shows as 01:03:07
        assertEquals("01:03:07", formatter.format(90_187_000))
    }
}
