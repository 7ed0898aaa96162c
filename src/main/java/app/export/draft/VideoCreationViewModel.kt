/*
 * Turns picked gallery URIs into video record ranges and runs the editing session around them:
 * pictures become videos and videos are validated on the IO dispatcher, and progress, success or
 * failure reach the screen as one-shot view-state events. Export start, stop and result are passed
 * through to the export controller. The view model also opens drafts, clears session files and
 * releases players and thumbnail collectors. processSelectedResources sets `sources` and
 * `exportJob`; buildVideoRecords and getVideoUris read `sources`, and postViewState cancels
 * `exportJob`. The content observer is registered at construction and unregistered in onCleared.
 */
package app.export.draft

import android.content.Context
import android.net.Uri
import android.os.Parcelable
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.alert.AlertShower
import app.config.FeatureConfig
import app.draft.SessionManager
import app.editor.EditorScreen
import app.editor.EffectsStore
import app.editor.ExtensionMode
import app.editor.ThumbCollectorRegistry
import app.editor2.ConfigHolder
import app.editor2.EditorApi
import app.editor2.EditorConfig
import app.editor2.EditorIOException
import app.editor2.TrimmerLauncher
import app.effects.BaseViewModel
import app.export3.ExportController
import app.export3.ExportStopReason
import app.export3.ForegroundExportFlowManager
import app.export3.NoOpVideoProcessor
import app.export3.ExportedVideoHandler as PipLayoutProvider
import app.extensions.deleteInvalidFiles
import app.extensions.deleteSubfiles
import app.extensions.toMediator
import app.files.mimeTypeOf
import app.gallery4.Registrable as MediaContentObserver
import app.loading.LoadingIoException
import app.loading.LoadingScreenApi
import app.media.VideoDetails
import app.media.gallery.DraftManager
import app.media.gallery.TrackStore
import app.media.gallery.UriValidator
import app.media.gallery.ValidationResult
import app.media2.MediaRequestMode
import app.media2.MediaSaver
import video2.PlayerPool
import effects.util.VideoEditorUtils.createRecordRange
import app.render.AppDispatchers
import app.render.FaceArCapability
import app.render.MediaType2 as MediaType
import video.toRecordRangeWithImage
import app.ui.Event
import app.ui.UiRequestContract
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.export.data.ExportResult
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.flow.VideoCreationActivity
import com.fenriro.sdk.veui.domain.EditorArgs
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import app.license.FenriroLicenseManager as LicenseManager

class VideoCreationViewModel internal constructor(
    private val context: Context,
    private val mediaContentObserver: MediaContentObserver,
    val editorConfig: EditorConfig,
    val coverProvider: ExtensionMode,
    val exportParamsHolder: ConfigHolder,
    val musicEditorLauncher: TrimmerLauncher,
    private val exportFlowManager: ExportController,
    private val effectsRepository: EffectsStore,
    private val sessionHelper: EditorApi,
    private val sdkCompatibilityDetector: FaceArCapability,
    private val cameraAudioTrackHolder: TrackStore,
    private val videoValidator: UriValidator,
    private val imageValidator: UriValidator,
    publishManager: PipLayoutProvider,
    val alertShower: AlertShower,
    val loadingDialogProvider: LoadingScreenApi,
    val draftManager: DraftManager,
    val draftsContentProvider: UiRequestContract<Draft, FragmentActivity>,
    val sessionManager: SessionManager,
    private val imageToVideoMaker: MediaSaver,
    private val thumbCollectorsCache: ThumbCollectorRegistry,
    private val videoPlayerProvider: PlayerPool,
    private val externalDraftInterceptor: ExternalDraftInterceptor
) : BaseViewModel() {

    /**
     * Holds the import coroutine started by processSelectedResources, not the export itself; a new
     * selection or postViewState cancels it.
     */
    private var exportJob: Job? = null

    init {
        // Paired with unregister in onCleared, so the observer stays registered for the whole life
        // of the view model.
        mediaContentObserver.register()
    }

    /**
     * Copies each result from the export controller into a mediator owned here, so the screen
     * observes this view model's LiveData.
     */
    private val exportResult = MediatorLiveData<ExportResult>().toMediator().apply {
        addSource(exportFlowManager.exportResult) { value = it }
    }

    val exportEnabled = exportFlowManager.isExporting
    /**
     * True for any publish handler except NoOpVideoProcessor.
     */
    val isPublishEnabled = publishManager !is NoOpVideoProcessor
    private val editorArgsState = MutableLiveData<Event<EditorArgs>>()
    /**
     * Each state is wrapped in Event so the screen handles it once.
     */
    private val viewStateLiveData = MutableLiveData<Event<ViewState>>()

    val editorArgsLiveData: MutableLiveData<Event<EditorArgs>>
        get() = editorArgsState

    val exportResultLiveData: LiveData<ExportResult>
        get() = exportResult

    val viewState: LiveData<Event<ViewState>>
        get() = viewStateLiveData

    /**
     * The order of this list sets the order of the returned ranges. Duplicate URIs are kept here,
     * while the type map built from it holds one entry per URI.
     */
    private var sources: List<Uri> = emptyList()

    private var editorMode = MediaRequestMode.NORMAL

    fun getSessionType(): MediaRequestMode = editorMode

    fun getEditorMode(): ExtensionMode = coverProvider

    fun setEditorMode(mode: MediaRequestMode) {
        editorMode = mode
    }

    /**
     * The set difference is every draft except the current one. For example, drafts {A, B} with
     * current A leave {B}, so the result is true.
     */
    val hasPendingDrafts: Boolean
        get() = (draftManager.draftsFlow.value - draftManager.currentDraftFlow.value).isNotEmpty()

    /**
     * The steps run in order inside one coroutine, and the entry point is set back to the default
     * screen last.
     */
    fun discardLastSessionAndCreateNew() {
        viewModelScope.launch {
            effectsRepository.reset()
            draftManager.clear()
            cameraAudioTrackHolder.setTrack(null)
            thumbCollectorsCache.releaseAll()
            videoPlayerProvider.releaseAll(false)
            sessionManager.saveEntryPoint(EditorScreen.defaultScreen())
        }
    }

    fun startExport(post: Parcelable?) {
        // Throws IllegalStateException with this message when no config has been set, so the
        // config must be set before export starts.
        val exportParams = checkNotNull(exportParamsHolder.config) {
            "Export params is null"
        }

        exportParams.additionalExportData = post
        // Thumbnail collectors are released now, but players are released only in doOnStart, when
        // the export actually begins, and that call waits for active ones.
        thumbCollectorsCache.releaseAll()

        exportParams.doOnStart = {
            videoPlayerProvider.releaseAll(waitForActive = true)
        }

        exportFlowManager.startExport(exportParams)
    }

    fun exportDraft(activity: VideoCreationActivity, draft: Draft): Job {
        return viewModelScope.launch {
            externalDraftInterceptor.onDraftSaved(
                activity = activity,
                draft = draft
            )
        }
    }

    fun shouldFinishAfterExport(result: ExportResult): Boolean {
        // Only a Success from a ForegroundExportFlowManager whose flag is true returns true; any
        // other controller gives false.
        return result is ExportResult.Success && (exportFlowManager as? ForegroundExportFlowManager)?.shouldClearSessionOnFinish == true
    }

    // Source uri of every range followed by its optional second uri
    fun getSourceUris(listOfVideoRecords: List<VideoRecordRange>): List<Uri> {
        // Example: ranges r1 with second uri s1 and r2 with none give [content of r1, s1, content
        // of r2].
        val list = ArrayList<Uri>()
        for (range in listOfVideoRecords) {
            list.add(range.getContentUri())
            range.getSourceUri()?.let { list.add(it) }
        }
        return list
    }

    fun onViewStateChanged(viewState: VideoCreationActivity.ViewState) {
        // Only an import in progress triggers the non-cancelled Failure. Other states are ignored.
        if (viewState is VideoCreationActivity.ViewState.ImportVideo) {
            postViewState(cancelled = false)
        }
    }

    fun buildVideoRecordRanges(videos: Array<Uri>, entryPoint: EditorScreen): List<VideoRecordRange> {
        // URIs for which createRecordRange returns null are dropped. The session cleanup in also
        // runs after all ranges are built.
        return videos.mapNotNull {
            createRecordRange(
                sourceUri = it,
                context = context,
                pipApplied = false
            )
        }.also {
            // With null data, the audio-file predicate compares every path with null, so no audio
            // file matches a kept track.
            clearSessionFiles(null)
            draftManager.setCurrentDraft(draftManager.getCurrentDraft())
            sessionManager.saveEntryPoint(entryPoint)
        }
    }

    fun processSelectedResources(uris: List<Uri>) {
        sources = uris

        // Cancelling first means only the latest selection posts states. The handler turns any
        // exception thrown in the coroutine, including EditorIOException from the space check,
        // into a non-cancelled Failure. Cancellation itself does not reach the handler.
        exportJob?.cancel()
        val exception = CoroutineExceptionHandler { _, throwable: Throwable ->
            viewStateLiveData.postValue(Event(ViewState.Failure(throwable, isCancelled = false)))
        }
        exportJob = viewModelScope.launch(AppDispatchers.getIoDispatcher() + exception) {
            // A URI with no resolvable mime type is passed as an empty string; any type other than
            // PICTURE or VIDEO yields a null range later.
            val mediaWithType = sources.associate { uri ->
                uri to MediaType.fromMimeType(uri.mimeTypeOf(context).orEmpty())
            }

            val hasImages = mediaWithType.values.contains(MediaType.PICTURE)
            // Progress events are posted only when the selection holds at least one picture.
            if (hasImages) {
                viewStateLiveData.postValue(Event(ViewState.InProgress()))
            }

            // Invalid or failed items are dropped. If every item is dropped, a Failure with
            // LoadingIoException is posted instead of Success.
            val recordRanges = buildVideoRecords(mediaWithType, showProgress = hasImages).filterNotNull()

            val state = if (recordRanges.isEmpty()) {
                ViewState.Failure(LoadingIoException(), isCancelled = false)
            } else {
                ViewState.Success(VideoRangeList(recordRanges))
            }
            viewStateLiveData.postValue(Event(state))
        }
    }

    private suspend fun buildVideoRecords(
        mediaWithType: Map<Uri, MediaType>,
        showProgress: Boolean
    ): List<VideoRecordRange?> = coroutineScope {
        // Each picture adds slideShowSourceVideoDurationMs. With 3 pictures, 1 video and 5000 ms,
        // 15000 ms is checked against free space. Videos add nothing.
        val imagesDuration = sources.sumOf {
            if (mediaWithType.getValue(it) == MediaType.PICTURE) {
                editorConfig.slideShowSourceVideoDurationMs
            } else {
                0L
            }
        }
        // The exception ends the whole batch before any conversion starts.
        if (!sessionHelper.hasEnoughSpace(imagesDuration)) throw EditorIOException()

        // Atomic because the async blocks run in parallel on the IO dispatcher and increment
        // concurrently.
        val progress = AtomicInteger(0)
        sources.map { uri ->
            // Started in the surrounding scope, so cancelling the job cancels it
            async(AppDispatchers.getIoDispatcher()) {
                val range: VideoRecordRange? = when (mediaWithType.getValue(uri)) {
                    MediaType.PICTURE -> {
                        val result = imageValidator.validate(uri)
                        if (result != ValidationResult.VALID_FILE) {
                            null
                        } else {
                            // saveFromUri may return null, and that item then yields a null range.
                            val video = imageToVideoMaker.saveFromUri(uri)
                            video?.toRecordRangeWithImage(uri)
                        }
                    }

                    MediaType.VIDEO -> {
                        val result = videoValidator.validate(uri)
                        if (result != ValidationResult.VALID_FILE) {
                            null
                        } else {
                            createRecordRange(sourceUri = uri, context = context, pipApplied = false)
                        }
                    }

                    else -> null
                }

                // Counted for every URI, including invalid and failed ones, so the final count
                // equals sources.size and the last percentage is 100.
                val done = progress.incrementAndGet()

                if (showProgress) {
                    // Example: with 4 sources, the third completion gives 3/4·100 = 75. postValue
                    // keeps only the latest pending value, so some percentages may never reach
                    // observers.
                    val percent = ((done.toFloat() / sources.size) * 100)
                        .roundToInt()

                    viewStateLiveData.postValue(
                        Event(ViewState.InProgress(progress = percent))
                    )
                }

                range
            }
        }.awaitAll()
    }

    fun resetExport() {
        // Calls start on the controller.
        exportFlowManager.start()
    }

    fun resetEffects() {
        effectsRepository.reset()
    }

    override fun onCleared() {
        super.onCleared()
        // Ends the registration made in init.
        mediaContentObserver.unregister()
    }

    private fun setSessionActive(active: Boolean) {
        sessionManager.setSessionActive(active)
    }

    fun getVideoUris(): List<Uri> = sources

    fun isSessionActive(): Boolean = sessionManager.isSessionActive()

    val isPipSupported: Boolean
        get() = LicenseManager.licenseInfo.supportsPip

    /**
     * Loads the last session; the activity offers to restore it when it has screens.
     */
    fun onInitialize() {
        sessionManager.loadLastSession(forceRestore = false)
    }

    /**
     * Releases the thumbnail collectors and players the screens held.
     */
    fun onDestroy() {
        thumbCollectorsCache.releaseAll()
        videoPlayerProvider.releaseAll(waitForActive = false)
    }

    fun deactivateSession() {
        setSessionActive(active = false)
    }

    fun saveRecordRanges(videoRanges: List<VideoRecordRange>) {
        sessionHelper.removeRecordRanges(videoRanges)
    }

    fun setActiveAudioTrack(data: TrackData?) {
        viewModelScope.launch {
            cameraAudioTrackHolder.setTrack(data)
        }
    }

    val trackData: TrackData?
        get() = cameraAudioTrackHolder.getTrack()

    fun openDraft(selectedDraft: Draft) {
        // Nothing is released or reset when the selected draft's dir does not exist.
        if (!selectedDraft.dir.exists()) return

        // Players are released and effects reset before the draft switch, so nothing from the old
        // session stays attached.
        videoPlayerProvider.releaseAll(waitForActive = false)
        effectsRepository.reset()
        draftManager.clear()

        // Read after draftManager.clear() has run.
        val currentDraft = draftManager.currentDraftFlow.value

        // The current draft is saved before being replaced, unless its parent is null or
        // isSameCreationTime(selectedDraft) holds.
        if (currentDraft.parent != null && !currentDraft.isSameCreationTime(selectedDraft)) {
            draftManager.saveDraft(currentDraft)
        }

        // The value returned by draftManager.copy, not selectedDraft, becomes the current draft.
        val draft = draftManager.copy(selectedDraft)
        draftManager.setCurrentDraft(draft)
        updateSessionEntryPoint()
        setSessionActive(active = true)
        // The copy's session opens as its screens, without the restore dialog.
        sessionManager.loadLastSession(forceRestore = true)
    }

    fun stopExport(reason: ExportStopReason) {
        exportFlowManager.stop(reason)
    }

    fun isSdkCompatible() = sdkCompatibilityDetector.isSupported()

    fun updateSessionEntryPoint() {
        // viewModelScope runs this coroutine immediately only until its first suspension, so
        // callers such as openDraft may continue before the entry point is stored.
        viewModelScope.launch {
            sessionManager.setDraftsEntryPoint()
        }
    }

    fun addResources(videos: List<VideoDetails>, data: TrackData?) {
        sessionManager.addCameraTrackToMusicEffects(videos = videos, track = data)
    }

    fun addRecordRanges(recordRanges: List<VideoRecordRange>, data: TrackData?) {
        sessionManager.addTrimmedCameraTrackToMusicEffects(
            recordRanges = recordRanges,
            track = data
        )
    }

    fun postViewState(cancelled: Boolean) {
        // Cancels the import job and releases the image-to-video saver, then sets the Failure with
        // no cause. It uses setValue, so it must be called on the main thread, unlike the
        // postValue calls made from the coroutine.
        exportJob?.cancel()
        imageToVideoMaker.release()
        viewStateLiveData.value = Event(ViewState.Failure(isCancelled = cancelled))
    }

    fun clearSessionFiles(data: TrackData?) {
        val dirs = draftManager.sessionDirectories()

        dirs.moviesDir.deleteSubfiles()
        // listFiles returns null when the directory is missing, and the safe call then skips
        // deletion. Only files whose path equals the given track's local path are excluded by the
        // predicate.
        dirs.audioDir
            .listFiles()
            ?.deleteInvalidFiles { it.path != data?.localUri?.path }
        dirs.cameraDir.deleteSubfiles()
        dirs.slideshowDir.deleteSubfiles()

        // The camera track is cleared even when `data` named a file that was kept.
        cameraAudioTrackHolder.setTrack(null)
        val currentDraft = draftManager.currentDraftFlow.value
        // A current draft is deleted only when it has a parent.
        if (currentDraft.parent != null) {
            // The draft passed for deletion is a copy with parent set to null.
            draftManager.deleteDraft(currentDraft.copy(parent = null))
        }
        thumbCollectorsCache.releaseAll()
        videoPlayerProvider.releaseAll(waitForActive = false)

        // The entry point is reset last, after files, draft, collectors and players have been
        // handled.
        sessionManager.saveEntryPoint(EditorScreen.defaultScreen())
    }

    fun resetSessionHelper() {
        sessionHelper.reset()
    }

    fun isTrimmingEnabled(): Boolean {
        return FeatureConfig.current.isTrimmingEnabled
    }

    fun clearThumbCollectors() = thumbCollectorsCache.releaseAll()

    /**
     * InProgress carries a percentage from 0 to 100, defaulting to 0 for the first post. Failure
     * has no cause when posted from postViewState, and isCancelled tells a user cancellation apart
     * from an error.
     */
    sealed class ViewState {
        data class InProgress(val progress: Int = 0) : ViewState()
        data class Success(val videoRangeList: VideoRangeList) :
            ViewState()

        data class Failure(val cause: Throwable? = null, val isCancelled: Boolean) :
            ViewState()
    }

    companion object
}
