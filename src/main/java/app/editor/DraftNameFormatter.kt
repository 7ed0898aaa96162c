/*
 * Builds a title from a creation timestamp as a day, abbreviated month and year date, appending
 * the same-day index in parentheses only when it exceeds one.
 */
package app.editor

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DraftNameFormatter : DayLabelFormatter {

    /**
     * Month abbreviations follow the device's default locale at construction time.
     */
    private val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())

    override fun formatDayTitle(sameDayIndex: Int, creationTimestampMs: Long): String {
        val date = Date(creationTimestampMs)
        val draftName = dateFormat.format(date)
        // Indexes 0 and 1 give the bare date; index 2 appends "(2)" directly after the date, with
        // no space.
        return if (sameDayIndex > 1) {
            "$draftName($sameDayIndex)"
        } else {
            draftName
        }
    }

    companion object

}
