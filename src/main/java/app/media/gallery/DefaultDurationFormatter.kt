package app.media.gallery

import java.util.Locale
import kotlin.math.ceil

class DefaultDurationFormatter : DurationFormatter {
    override fun format(durationMs: Long, locale: Locale): String {
        val minutes = durationMs / 1000 / 60 % 60
        // Hours wrap at 24 and are omitted from the output when zero.
        val hours = durationMs / 1000 / 60 / 60 % 24

        // Seconds round half up, e.g. 61500 ms gives "1:02" and 61499 ms gives "1:01".
        val speedSeconds =
            if (durationMs % 1000 < 500) {
                (durationMs / 1000f) % 60
            } else {
                ceil(durationMs / 1000f % 60)
            }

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
