/*
 * Runs one export at a time in a coroutine, and only after the license check passes. It requests a
 * preview, then exports the videos while reporting progress, then builds the export bundle from
 * the exported video infos, and finally merges these results into one outcome. On success, the
 * preview and the session parameter file are copied into the export directory and each video is
 * handed to the publish manager. The session may also be cleared. Callers observe exportResult,
 * call startExport, and may cancel with stop. An analytics finish event is sent on both the
 * success and failure paths once the videos are exported.
 */
package app.export3

import analytics.Analytics
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.core.net.toFile
import androidx.core.net.toUri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.license.FenriroLicenseManager as LicenseManager
import app.export.ExportDataProvider
import app.media.MediaFileNameHelper
import app.media.gallery.CacheFileProvider
import app.render.AppDispatchers
import com.fenriro.sdk.export.data.ExportResult
import com.fenriro.sdk.export.data.ExportedVideo
import export.result.ExportResult2
import media.file.FileUriResolver
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ForegroundExportFlowManager(
    // Video and preview
    private val exportDataProvider: ExportDataProvider,

    // Session params
    private val sessionParamsProvider: CacheFileProvider,
    private val exportSessionHelper: Cleanable, // Clears the export session

    private val exportDir: Uri,
    private val mediaFileNameHelper: MediaFileNameHelper,
    /** Whether the session is cleared after a successful export */
    val shouldClearSessionOnFinish: Boolean,

    // Export publishing manager
    private val publishManager: ExportedVideoHandler,
    // Error parsing
    private val errorParser: ErrorMapper,
    // Export bundle
    private val exportBundleProvider: ExportStarter,
) : ExportController {

    /**
     * Shared scope while tasks are running
     */
    private var scope = CoroutineScope(AppDispatchers.defaultDispatcher)
    /**
     * Holds the current export coroutine. A new startExport cancels it before replacing it, and
     * both isExporting and the progress listener check whether it is active.
     */
    private var exportJob: Job? = null

    private var running = false
    private val resultLiveData =
        MutableLiveData<ExportResult>(ExportResult.Inactive)

    // Export result
    override val exportResult: LiveData<ExportResult>
        get() = resultLiveData

    /**
     * A null job counts as not active, so this is true only while the running flag is set or a job
     * is still running.
     */
    override val isExporting: Boolean
        get() = running || exportJob?.isActive == true

    /**
     * Uses a direct LiveData set, so this must be called on the main thread.
     */
    override fun start() {
        resultLiveData.value = ExportResult.Inactive
    }

    /**
     * Cancels both the coroutine and the provider-side export. It uses postValue, so it can be
     * called from any thread.
     */
    override fun stop(reason: ExportStopReason) {
        exportJob?.cancel()
        exportDataProvider.cancelExport()

        resultLiveData.postValue(ExportResult.Stopped(reason))
    }

    /**
     * Starts exporting video and preview
     * @param exportTaskParams export task settings
     */
    override fun startExport(exportTaskParams: ExportTaskParams) {
        // The export can only begin from inside this callback, after the license state arrives.
        LicenseManager.getLicenseState { isValid ->
            startExportIfLicensed(exportTaskParams, isValid)
        }
    }

    private fun startExportIfLicensed(
        exportTaskParams: ExportTaskParams,
        isValid: Boolean
    ) {
        if (isValid) {
            // Cancels any earlier export so that only one job writes to resultLiveData.
            exportJob?.cancel()
            exportJob = scope.launch {
                withContext(AppDispatchers.getMainDispatcher()) {
                    // A Progress with Uri.EMPTY signals that the export has started but no preview
                    // exists yet.
                    resultLiveData.value = ExportResult.Progress(Uri.EMPTY)
                }

                exportTaskParams.doOnStart?.invoke()
                // Clearing the callback means it runs once per params object. Passing the same
                // params to a later startExport will not invoke it again.
                exportTaskParams.doOnStart = null

                val previewDeferred =
                    exportDataProvider.requestPreviewAsync(
                        exportTaskParams
                    )

                val previewResult = previewDeferred.await()
                // A failed preview ends the job with PREVIEW_ERROR before any video export starts.
                if (previewResult.isFailure) {
                    withContext(AppDispatchers.getMainDispatcher()) {
                        resultLiveData.value =
                            ExportResult.Error(ExportError.PREVIEW_ERROR)
                    }
                    exportJob?.cancel()
                    return@launch
                }

                val preview = previewResult.getOrThrow()
                withContext(AppDispatchers.getMainDispatcher()) {
                    resultLiveData.value = ExportResult.Progress(preview.uri)
                }

                // Progress may arrive on any thread, so each update is launched onto the main
                // dispatcher. Updates are dropped once the job is no longer active.
                val exportProgressListener = object : ExportProgressListener {
                    override fun onProgress(progress: Int) {
                        if (exportJob?.isActive == true) {
                            scope.launch(AppDispatchers.getMainDispatcher()) {
                                resultLiveData.value = ExportResult.Progress(
                                    preview.uri,
                                    progress,
                                )
                            }
                        }
                    }
                }

                val exportVideoListDeferred = exportDataProvider.exportAsync(exportTaskParams, exportProgressListener)
                val exportedVideoList = exportVideoListDeferred.await()
                val videoList = exportedVideoList.map { it.info }
                // The bundle is started from the video infos and awaited only after the result
                // wrappers are split out.
                val exportBundleDeferred = exportBundleProvider.start(exportTaskParams.additionalExportData, videoList)
                val exportedVideoWrapList = exportedVideoList.map { it.result }
                val exportBundle = exportBundleDeferred.await()


                val exportState = combineResults(
                    videoResult = exportedVideoWrapList,
                    exportBundle, previewResult
                )
                if (exportState is ExportState.Success) {
                    // Copying files can still fail here, which turns a successful export state
                    // into an Error result.
                    val exportResult = buildExportResult(exportState)
                    if (exportResult is ExportResult.Success) {
                        exportResult.videos.forEach {
                            publishManager.handleExportedVideo(it)
                        }
                    }

                    // The session is cleared only when building the result also succeeded. An
                    // EXPORT_RESULT_ERROR leaves the session intact.
                    val isExportSuccess = exportResult is ExportResult.Success
                    if (isExportSuccess && shouldClearSessionOnFinish) {
                        exportSessionHelper.clean()
                    }

                    Analytics.sendEvent(ExportResult2.ExportFinished(videoList, isExportSuccess))

                    withContext(AppDispatchers.getMainDispatcher()) {
                        resultLiveData.value = exportResult
                    }
                } else if (exportState is ExportState.Failure) {
                    // Reached when any video task failed or no videos were produced. The exception
                    // is mapped by the error parser into an ExportError.
                    Log.e(TAG, "Could not complete export video or preview!", exportState.exportedTaskException)
                    Analytics.sendEvent(ExportResult2.ExportFinished(videoList, false))
                    withContext(AppDispatchers.getMainDispatcher()) {
                        resultLiveData.value = ExportResult.Error(
                            errorParser.map(exportState.exportedTaskException)
                        )
                    }
                }
            }
        } else {
            Log.w(
                TAG,
                "Your license has been revoked or expired. " +
                        "Please contact the vendor https://vendor.example/faq/kb-tickets/new"
            )
            // This is a direct set, so the license callback must run on the main thread.
            resultLiveData.value =
                ExportResult.Error(ExportError.INVALID_LICENSE)
        }
    }

    private fun buildExportResult(state: ExportState.Success): ExportResult {
        Log.d(TAG, "Export video and preview finished successfully")

        return try {
            // toFile only accepts a file-scheme Uri. Any other scheme throws, and the catch below
            // turns that into EXPORT_RESULT_ERROR.
            val exportDir = exportDir.toFile()
            if (!exportDir.exists()) exportDir.mkdirs()
            // One date string names both copies so they pair up, for example export_meta-X.txt and
            // export_preview-X.png.
            val currentDate = mediaFileNameHelper.formatCurrentDate()

            val metaFileName = "export_meta-$currentDate.txt"
            val metaFile = File(exportDir, metaFileName)

            val previewFile = File(exportDir, "export_preview-$currentDate.png")
            val videoList = state.videoList
            val previewUri = FileUriResolver.copyUriToFile(state.preview.uri, previewFile)
            val metaUri = FileUriResolver.copyUriToFile(
                sessionParamsProvider.file.toUri(),
                metaFile
            )
            ExportResult.Success(
                videoList,
                previewUri,
                metaUri,
                bundle = state.exportBundle
            )
        } catch (e: Exception) {
            Log.e(TAG, "Could not complete exporting!", e)
            ExportResult.Error(ExportError.EXPORT_RESULT_ERROR)
        }
    }

    /**
     * Returns a success state with the exported videos if there are tasks and all of them succeeded.
     * Otherwise returns a failure state with the first exception of the failed tasks
     */
    private fun combineResults(
        videoResult: List<Result<ExportedVideo>>,
        exportBundle: Bundle,
        previewResult: Result<PreviewResult2>,
    ): ExportState {
        // Some worked cases: an empty list gives Failure with an IllegalStateException, and [ok,
        // fail(e1), fail(e2)] gives Failure(e1). previewResult is always a success here, because a
        // failed preview ends the job before this call.
        return if (videoResult.isEmpty() || videoResult.any { it.isFailure }) {
            val exception = videoResult.mapNotNull { it.exceptionOrNull() }
                .firstOrNull() ?: IllegalStateException("No exception in export video and preview tasks!")
            ExportState.Failure(exception)
        } else {
            val videoList = videoResult.map { it.getOrThrow() }
            ExportState.Success(videoList, exportBundle, previewResult.getOrThrow())
        }
    }

    companion object {
        /**
         * Log tag used by every log call in this class.
         */
        private const val TAG = "ExportFlowManager"
    }
}
