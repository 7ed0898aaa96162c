package app.media.gallery

import java.util.Locale

/**
 * Turns a duration in milliseconds into the text a screen shows for it.
 */
interface DurationFormatter {
    fun format(durationMs: Long, locale: Locale = Locale.getDefault()): String
}
