package app.media.gallery

import java.util.Locale

class DefaultDurationFormatter : DurationFormatter {
    override fun format(durationMs: Long, locale: Locale): String {
        // Seconds round half up, e.g. 61500 ms gives "1:02" and 61499 ms gives "1:01"; the
        // rounding is done before the split, so 59500 ms carries over to "1:00".
        val totalSeconds = (durationMs + 500) / 1000
        val minutes = totalSeconds / 60 % 60
        // Hours wrap at 24 and are omitted from the output when zero.
        val hours = totalSeconds / 60 / 60 % 24

        val speedSeconds = totalSeconds % 60

        return if (hours != 0L) {
            String.format(
                locale,
                "%d:%02d:%02d",
                hours,
                minutes,
                speedSeconds.toLong()
            )
        } else {
            String.format(locale, "%d:%02d", minutes, speedSeconds.toLong())
        }
    }
}
