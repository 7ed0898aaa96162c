/*
 * Defines export results as analytics events; the finished case carries the video info and a
 * success flag.
 */
package export.result

import analytics.AnalyticsEvent
import app.export4.VideoInfo

sealed class ExportResult2 : AnalyticsEvent {
    data class ExportFinished(val info: List<VideoInfo>, val exportSuccess: Boolean) :
        ExportResult2()
}
