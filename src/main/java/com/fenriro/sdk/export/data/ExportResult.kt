package com.fenriro.sdk.export.data

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import app.export3.ExportError
import app.export3.ExportStopReason
import kotlinx.parcelize.Parcelize

/**
 * State of the export flow as observers see it.
 */
sealed class ExportResult {

    /**
     * No export is running.
     */
    object Inactive : ExportResult()

    /**
     * Export is running; preview is Uri.EMPTY until the cover preview is ready.
     */
    data class Progress(val preview: Uri, val percent: Int = 0) : ExportResult()

    data class Stopped(val reason: ExportStopReason) : ExportResult()

    /**
     * The exported videos with the copied preview and session meta files; handed back to the host
     * app in the result intent.
     */
    @Parcelize
    data class Success(
        val videos: List<ExportedVideo>,
        val preview: Uri,
        val meta: Uri,
        val bundle: Bundle
    ) : ExportResult(), Parcelable

    data class Error(val type: ExportError) : ExportResult()
}
