/*
 * Defines the contract for export work: exports and previews are asynchronous, and cancellation
 * goes to the running export.
 */
package app.export

import app.export3.ExportProgressListener
import app.export3.ExportResultData
import app.export3.ExportTaskParams
import app.export3.PreviewResult2
import kotlinx.coroutines.Deferred

internal interface ExportDataProvider {
    fun exportAsync(
        params: ExportTaskParams,
        progressListener: ExportProgressListener
    ): Deferred<List<ExportResultData>>

    /**
     * A failure is reported inside the Result, not thrown.
     */
    fun requestPreviewAsync(params: ExportTaskParams): Deferred<Result<PreviewResult2>>

    fun cancelExport()
}
