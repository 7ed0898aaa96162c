/*
 * Contract for running an export: start it with task parameters, watch results through LiveData,
 * and stop it with a reason.
 */
package app.export3

import androidx.lifecycle.LiveData
import com.fenriro.sdk.export.data.ExportResult

internal interface ExportController {

    val isExporting: Boolean
    val exportResult: LiveData<ExportResult>

    fun startExport(exportTaskParams: ExportTaskParams)
    fun start()
    fun stop(stopReason: ExportStopReason)
}
