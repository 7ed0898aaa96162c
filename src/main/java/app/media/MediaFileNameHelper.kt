/*
 * Builds timestamped names for exports and voice records, and hash-based mp4 names, and orders
 * Uris by the date encoded in their file names. A single lazily created, unsynchronized formatter
 * from DateFormatFactory serves both formatting and parsing. Because SimpleDateFormat is not
 * thread-safe, each instance belongs on one thread.
 */
package app.media

import android.net.Uri
import android.util.Log
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class MediaFileNameHelper {
    @get:JvmName("lazyDateFormatter")
    private val dateFormatter by lazy(LazyThreadSafetyMode.NONE, DateFormatFactory)

    /**
     * Removes the last extension from the final path segment and parses the rest with the
     * formatter's pattern; a missing segment or an unparsable name yields the current time.
     */
    private fun parseVideoDate(videoUri: Uri): Date {
        val dateString = videoUri.lastPathSegment
            ?.substringBeforeLast(".${videoUri.toString().substringAfterLast('.', "")}")
        return try {
            (dateString?.let { dateFormatter.parse(it) }) ?: Date()
        } catch (e: ParseException) {
            Log.e(TAG, "Cannot extract date from $dateString")
            Date()
        } catch (e: NumberFormatException) {
            Log.e(TAG, "Cannot extract date from $dateString")
            Date()
        }
    }

    fun createExportName(): String =
        "export_${getDateFormatter().format(Date())}"

    fun createFileNameFromHash(hashSource: Any): String =
        "${hashSource.hashCode()}.mp4"

    fun formatCurrentDate(): String = getDateFormatter().format(Date())

    fun createVoiceRecordName(): String = "voice_record_${getDateFormatter().format(Date())}.wav"

    fun sortByDate(videoFiles: Array<Uri>): List<Uri> {
        // Dates are parsed again on every comparison, and names that fail to parse sort as the
        // moment of that comparison.
        return videoFiles.sortedWith { o1, o2 -> compareValues(parseVideoDate(o1), parseVideoDate(o2)) }
    }

    private fun getDateFormatter(): SimpleDateFormat {
        return dateFormatter
    }

    companion object {
        private const val TAG = "MediaFileNameHelper"

        /**
         * Replaces a trailing "mp4" in the whole Uri string with imageFormat; if the resulting
         * path is null, the result is File("").
         */
        fun getImageFileForVideo(videoUri: Uri, imageFormat: String): File {
            return File(
                (Uri.parse(videoUri.toString().replace(Regex("mp4$"), imageFormat)).path ?: "")
            )
        }
    }
}
