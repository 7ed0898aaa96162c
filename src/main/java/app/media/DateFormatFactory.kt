/*
 * Builds a new SimpleDateFormat on each call, using the US locale and a timestamp pattern with
 * hyphen-separated time fields.
 */
package app.media

import java.text.SimpleDateFormat
import java.util.Locale

internal object DateFormatFactory : () -> SimpleDateFormat {
    private const val DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH-mm-ss.SSS"
    override fun invoke(): SimpleDateFormat =
        SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.US)
}
