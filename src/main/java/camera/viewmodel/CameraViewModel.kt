/*
 * The screen drives it in order: bindSurface registers captureCallback on the controller and opens
 * the camera, and the record button switches between startRecording and stopRecording by
 * captureState. The controller's onVideoSaved returns through captureCallback to onClipRecorded,
 * which posts the new clip, and the proceed event once no time is left. recordedVideos,
 * autoStopTime and recordSpeed feed the limits checked before each start, while appliedMask and
 * appliedLut feed recordingLabels. Callback methods post values with postValue; the screen's own
 * calls and the coroutines on viewModelScope set them directly.
 */
package camera.viewmodel

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Size
import android.view.SurfaceView
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.alert.AlertShower
import app.camera.AudioCaptureMode
import app.camera.CaptureCallback
import app.camera.LensFacing
import app.camera.SdkManagerProvider
import app.common.MuteMicConfig
import app.core.CameraLimitException
import app.core.CameraRecordingException
import app.dialog.ResetDialogProvider
import app.facing.CameraFacing
import app.media.MediaDurationReader
import app.media.VideoDetails
import app.media.duration.extractMediaInfo
import app.media.gallery.AudioPlayer
import app.media.gallery.EffectFilter
import app.media.gallery.LatestUriSource
import app.media.gallery.MusicPlaybackParams
import app.media.gallery.Session
import app.media.gallery.TrackDataValidator
import app.media.gallery.TrackStore
import app.media.gallery.UriValidator
import app.media2.AspectRatioProvider
import app.media2.EffectActivation
import app.media2.MediaParams
import app.media2.MediaPickerContract
import app.media2.MediaRequestMode
import app.media2.MediaSaver
import app.media2.TrackPickerContract
import app.pip.PictureInPictureSourceParams
import app.render.HardwareClassProvider
import app.render.MediaSizeResolver
import app.render.ResolutionProvider
import app.ui.Event
import app.ui.UiRequestContract
import camera.CameraArEffectHandler
import camera.CameraConfig
import camera.CameraFacingController
import camera.CameraFeatureProvider
import camera.CheckableThumbsHolder
import camera.EffectSetProvider
import camera.PipLayoutProvider
import camera.RecordingSession
import camera.TimerButtonBinder
import camera.TimerEntry
import camera.TimerStateProvider
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import com.fenriro.sdk.cameraui.data.PipConfig
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.media.gallery.SimpleGalleryResource
import com.fenriro.sdk.ve.domain.VideoRecordRange
import gallery.GalleryProvider
import kotlinx.coroutines.launch
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.nio.ByteBuffer

/**
 * State and actions of the camera screen. Recording goes through the camera controller of
 * [sdkManagerProvider]; finished clips are kept by [recordingSession] in the draft folder and
 * listed in [recordedVideos]. Effects go through [arEffectHandler].
 */
class CameraViewModel(
    pipSourceParams: PictureInPictureSourceParams,
    val arEffectHandler: CameraArEffectHandler,
    private val recordingSession: RecordingSession,
    private val audioPlayer: AudioPlayer,
    private val latestUriSource: LatestUriSource,
    val cameraConfig: CameraConfig,
    val alertShower: AlertShower,
    private val mediaSaver: MediaSaver,
    private val mediaSizeResolver: MediaSizeResolver,
    private val cameraFeatureProvider: CameraFeatureProvider,
    private val hardwareClassProvider: HardwareClassProvider,
    private val musicTrackProvider: UiRequestContract<TrackData?, Fragment>,
    private val trackDataValidator: TrackDataValidator,
    private val musicPlaybackParams: MusicPlaybackParams,
    private val timerButtonBinder: TimerButtonBinder,
    private val trackStore: TrackStore,
    val timerStateProvider: TimerStateProvider,
    private val cameraFacingController: CameraFacingController,
    private val supportsTrimRecordedVideo: Boolean,
    val checkableThumbsHolder: CheckableThumbsHolder,
    private val videoDataValidator: UriValidator,
    application: Application,
    private val pipLayoutProvider: PipLayoutProvider,
    private val mediaDataProvider: UiRequestContract<List<Uri>?, Fragment>,
    private val maxMediaSources: Int,
    private val galleryProvider: GalleryProvider,
    private val muteMicConfig: MuteMicConfig,
    private val resolutionProvider: ResolutionProvider,
    private val videoDurationExtractor: MediaDurationReader,
    private val audioDurationExtractor: MediaDurationReader,
    private val aspectRatioProvider: AspectRatioProvider,
    private val resetDialogProvider: ResetDialogProvider,
    private val effectSetProvider: EffectSetProvider,
    private val sdkManagerProvider: SdkManagerProvider
) : AndroidViewModel(application) {

    /** Where the preview sits below the system bars. */
    data class PreviewConfig(val topOffset: Int = 0)

    /** The video chosen for picture-in-picture when the screen opened. */
    data class PipSource(val params: PictureInPictureSourceParams)

    /** What the gallery panel shows. */
    sealed class GalleryContent {
        /**
         * Posted by onPermissionsChanged when access is refused; Loaded carries galleryProvider's
         * resources as they are at the time of the grant.
         */
        object NoAccess : GalleryContent()
        data class Loaded(val items: List<SimpleGalleryResource>) : GalleryContent()
    }

    /**
     * The clips of this camera session, in recording order.
     */
    inner class RecordedVideos {
        /**
         * Public and mutable: removeRecord takes clips out of it directly, and add appends, so the
         * order is the order of the add calls.
         */
        val videos: MutableList<VideoDetails> = mutableListOf()

        fun isEmpty(): Boolean = videos.isEmpty()

        fun contains(video: VideoDetails): Boolean = videos.contains(video)

        fun add(video: VideoDetails) {
            videos.add(video)
        }

        fun clear() = videos.clear()

        fun last(): VideoDetails? = videos.lastOrNull()

        /**
         * Sum of the clips' durations: clips of 3000 and 4500 ms give 7500.
         */
        fun totalDurationMs(): Long = videos.sumOf { it.durationMs }

        /** True once the clips reach the minimum total duration. */
        fun isRecorded(): Boolean =
            !isEmpty() && totalDurationMs() >= cameraConfig.minRecordedTotalVideoDurationMs
    }

    // Asked of sdkManagerProvider at each use rather than kept in a field.
    private val controller get() = sdkManagerProvider.provide()

    val cameraSessionHelper: RecordingSession get() = recordingSession
    val alertProvider: ResetDialogProvider get() = resetDialogProvider
    val trackValidator: TrackDataValidator get() = trackDataValidator
    val videoValidator: UriValidator get() = videoDataValidator
    val timerActionProvider: TimerButtonBinder get() = timerButtonBinder
    val recordingPermissions: Array<String> get() = app.extensions.cameraAndAudioPermissions

    val recordedVideos = RecordedVideos()
    // The same object as recordedVideos, not a copy.
    val timeline: RecordedVideos get() = recordedVideos

    var previewConfig = PreviewConfig()
    var sessionHost: WeakReference<Fragment>? = null
    // Running from startRecording until stopRecording, a callback error or the saved clip arrives;
    // startRecording and stopRecording both check it first.
    var captureState: CaptureState = CaptureState.Idle
        private set
    var screenState: ScreenState = ScreenState.IdleState()
        private set
    // Given to the space check and to the controller when a clip starts, so a change made while
    // recording reaches only the next clip.
    var recordSpeed: Float = 1f
        private set
    // 0 means no limit of its own; effectiveDurationLimit applies it. It keeps its value after a
    // clip ends, so later clips share it until it is set again.
    var autoStopTime: Long = 0L
    var progress: TimerEntry? = null
    var selectedGallery: SimpleGalleryResource? = null
        private set
    val selectedTrackData: TrackData? get() = trackStore.getTrack()
    // Null when the params equal EMPTY. isPipModeAvailable and onActionApplied depend on it, and
    // in that case bindSurface hands EMPTY to the controller.
    val predefinedPipSource: PipSource? =
        pipSourceParams.takeIf { it != PictureInPictureSourceParams.EMPTY }?.let { PipSource(it) }
    // Names of what is applied, with nulls skipped: a LUT with no mask gives a one-entry list
    // holding the LUT's uri.
    val recordingLabels: List<String> get() = listOfNotNull(appliedMask?.name, appliedLut)
    val touchListener: View.OnTouchListener? get() = controller.config.touchListener

    private var appliedMask: ArEffect? = null
    private var appliedLut: String? = null
    private var recordingFile: File? = null

    val minRecordingDuration: Long get() = cameraConfig.minRecordedChunkVideoDurationMs
    val maxRecordingDuration: Long get() = cameraConfig.maxRecordedTotalVideoDurationMs
    val maxCameraDuration: Long get() = cameraConfig.minRecordedTotalVideoDurationMs
    // The timer's stop point capped by the total maximum: autoStopTime 15000 with a 60000 maximum
    // gives 15000, and 0 gives 60000.
    val effectiveDurationLimit: Long
        get() = if (autoStopTime > 0) minOf(autoStopTime, maxRecordingDuration) else maxRecordingDuration
    // Clamped at 0: a 60000 ms maximum with 65000 ms recorded gives 0, which blocks
    // onRecordRequested and makes onClipRecorded post the proceed event.
    val recordingTimeLeft: Long get() = (maxRecordingDuration - recordedVideos.totalDurationMs()).coerceAtLeast(0)

    // Events and states the screen observes.
    val galleryContentLive = MutableLiveData<Event<GalleryContent>>()
    val captureResultLive = MutableLiveData<Event<Session>>()
    val errorLive = MutableLiveData<Event<Exception>>()
    val throwableLive: LiveData<Event<Exception>> get() = arEffectHandler.errors
    val trackDataLive: LiveData<TrackData?> get() = trackStore.getTrackLiveData()
    val pipSettingsEvent = MutableLiveData<Event<Boolean>>()
    val galleryDetailsLive = MutableLiveData<Event<List<Long>>>()
    val renderFpsLive = MutableLiveData<Float>()
    val timerLabelLive = MutableLiveData<Long>()
    val cameraFpsLive = MutableLiveData<Float>()
    val cameraInfoLive = MutableLiveData<String>()
    val captureInfoLive = MutableLiveData<Pair<Int, Long>>()
    val recordingStartedLive = MutableLiveData<Boolean>()
    val recordedLengthLive = MutableLiveData<Long>()
    // Starts in video mode, so isCameraMode is true until setRecordMode chooses photo.
    val recordModeLive = MutableLiveData(Event(RecordMode.Video))
    val previewModeLive: LiveData<EffectActivation> get() = arEffectHandler.effectState
    val galleryThumbsLive get() = checkableThumbsHolder.thumbsLiveData
    val cameraReadyLive = MutableLiveData<Event<Boolean>>()
    val backgroundEnabledLive = MutableLiveData<Event<Boolean>>()
    val cameraErrorLive = MutableLiveData<Event<Throwable>>()
    val recordingActiveLive = MutableLiveData(false)
    val maskAppliedLive = MutableLiveData(false)
    val colorEffectAppliedLive = MutableLiveData(false)
    val viewStateLive = MutableLiveData<CameraViewState>(CameraViewState.Idle())
    val flashlightEnabledLive = MutableLiveData<Event<Boolean>>()
    val proceedEventLive = MutableLiveData<Event<Unit>>()
    val recordedVideoLive = MutableLiveData<Event<VideoDetails>>()
    val previewBitmapLive = MutableLiveData<Event<Bitmap>>()
    // Starts from the facing the controller stored; setCameraFacing keeps the two in step.
    val cameraFacingLive = MutableLiveData(
        if (cameraFacingController.getFacing() == LensFacing.FRONT) CameraFacing.FRONT else CameraFacing.BACK
    )
    val recordSpeedLive = MutableLiveData(1f)
    val beautyAppliedLive = MutableLiveData(false)
    // The default comes from the config; startRecording reads this value to choose the audio
    // capture mode.
    val muteMicEnabledLive = MutableLiveData(muteMicConfig.mutedByDefault)
    val lutEffectsLive: LiveData<List<CheckableArEffect>> get() = arEffectHandler.checkableEffectsLiveData
    val melleVioLive: LiveData<List<CheckableArEffect>> get() = arEffectHandler.effects
    val arEffectActionLive: LiveData<EffectActivation> get() = arEffectHandler.effectState
    val cameraReleasedLive = MutableLiveData<Event<Unit>>()
    val doneLive = MutableLiveData<Event<Unit>>()
    val timerStateLive = MutableLiveData<TimerEntry>()
    val positionLive = MutableLiveData<Long>()

    // Handed to the controller in bindSurface. Its methods use postValue, so they may run off the
    // main thread, and observers get the values on the main thread afterwards.
    private val captureCallback = object : CaptureCallback {
        override fun onError(throwable: Throwable) {
            // Idle again after an error, so the next press starts a new clip instead of trying to
            // stop.
            captureState = CaptureState.Idle
            recordingActiveLive.postValue(false)
            cameraErrorLive.postValue(Event(throwable))
        }

        override fun onComplete() = cameraReadyLive.postValue(Event(true))

        // The controller's progress arrives as an Int and is widened to Long for the screen.
        override fun onProgress(progress: Int) = recordedLengthLive.postValue(progress.toLong())

        override fun onStateChanged(isRecording: Boolean) {
            recordingStartedLive.postValue(isRecording)
            recordingActiveLive.postValue(isRecording)
        }

        // Shows the picture first, then keeps it through keepPhoto.
        override fun onBitmap(mBitmap: Bitmap) {
            previewBitmapLive.postValue(Event(mBitmap))
            keepPhoto { mediaSaver.saveFromBitmap(mBitmap) }
        }

        /** A picture file (a snapshot), kept as the photo is. */
        override fun onSaved(filePath: String) = keepPhoto { mediaSaver.saveFromUri(Uri.fromFile(File(filePath))) }

        // Moved onto viewModelScope, whose main dispatcher lets onClipRecorded set LiveData values
        // directly.
        override fun onVideoSaved(file: File, caputre: Long) {
            viewModelScope.launch { onClipRecorded(file) }
        }

        // A warning reaches errorLive wrapped in an IOException that carries its message.
        override fun onWarning(message: String) = errorLive.postValue(Event(IOException(message)))

        // Posted as width x height, for example 1920x1080.
        override fun onSizeChanged(previewWidth: Int, previewHeight: Int) =
            cameraInfoLive.postValue("${previewWidth}x$previewHeight")

        override fun onFlashChanged(flashEnabled: Boolean) =
            flashlightEnabledLive.postValue(Event(flashEnabled))

        override fun onRotation(deviceRotation: Int) = Unit

        override fun onFrame(textureId: Int, mPreviewSize: Size, timestamp: Long, transformMatrix: FloatArray) = Unit

        // Seconds turned into ms: 3 gives 3000.
        override fun onCountdown(secs: Int) = timerLabelLive.postValue(secs * 1000L)

        override fun onBuffer(pixels: ByteBuffer, width: Int, height: Int) = Unit
    }

    /**
     * A photo goes on as a clip made from it by the media saver (which reads the licence), listed
     * as a recorded clip is; without one the wait dialog closes.
     */
    private fun keepPhoto(save: suspend () -> VideoRecordRange?) {
        // A null at any step (no range, no contentUri, no media info) ends in updateUiState
        // instead of a new clip event.
        viewModelScope.launch {
            save()?.contentUri?.extractMediaInfo(getApplication(), videoDurationExtractor)
                ?.let { recordedVideoLive.value = Event(it) } ?: updateUiState()
        }
    }

    // Camera and recording

    fun bindSurface(surfaceView: SurfaceView) {
        // The callback, lens, source and preview view are all set before open is called.
        controller.run {
            setCaptureCallback(captureCallback)
            setLensFacing(cameraFacingController.getFacing())
            setSourceType(predefinedPipSource?.params ?: PictureInPictureSourceParams.EMPTY)
            setPreviewView(surfaceView)
            open()
        }
    }

    fun stopPreview() = controller.pausePreview()

    fun isRecordingSupported(): Boolean = cameraFeatureProvider.isRecordingSupported()

    // True while a clip runs, or once any clip is kept, even one below the minimum.
    fun isRecordStarted(): Boolean = !recordedVideos.isEmpty() || captureState == CaptureState.Running

    // True for video mode, and also while the mode holds no value.
    fun isCameraMode(): Boolean = recordModeLive.value?.peekContent() != RecordMode.Photo

    fun supportsAllRecordingMode(): Boolean = !cameraConfig.takePhotoOnTap

    fun supportsExternalMusic(): Boolean = cameraConfig.supportsExternalMusic

    fun isPipModeAvailable(): Boolean = predefinedPipSource != null

    // True only when the config asks to open the settings and no clip is kept yet; a null config
    // gives false.
    fun shouldShowPipPrompt(pipConfig: PipConfig?): Boolean = pipConfig?.openPipSettings == true && recordedVideos.isEmpty()

    fun onRecordButtonPressed() = if (captureState == CaptureState.Running) stopRecording() else onRecordRequested()

    fun onRecordClicked() = onRecordButtonPressed()

    // The time check comes first, so photo mode is blocked too once no time is left. Photo mode
    // calls the controller directly and leaves captureState unchanged.
    fun onRecordRequested() {
        when {
            recordingTimeLeft <= 0 -> errorLive.value = Event(CameraLimitException())
            recordModeLive.value?.peekContent() == RecordMode.Photo -> controller.startRecording()
            else -> startRecording()
        }
    }

    fun onRecordingStopRequested() = stopRecording()

    /**
     * Starts a clip in the session's draft folder at the chosen speed. Throws IOException when the
     * folder cannot be written.
     */
    @Throws(IOException::class)
    fun startRecording() {
        // A second start while running does nothing.
        if (captureState == CaptureState.Running) return
        // Checked against the time left at the chosen speed; a failure posts
        // CameraRecordingException and leaves the state idle.
        if (!recordingSession.hasEnoughSpace(recordingTimeLeft, recordSpeed)) {
            errorLive.value = Event(CameraRecordingException())
            return
        }
        val dir = recordingSession.getOutputFile().apply { mkdirs() }
        // Thrown before any state changes, so the screen stays idle.
        if (!dir.canWrite()) throw IOException("Cannot write to $dir")
        // Named by the current time in ms, one file per clip.
        val file = File(dir, "${System.currentTimeMillis()}.mp4")
        recordingFile = file
        // State is switched before the controller call, so onRecordButtonPressed treats the next
        // press as a stop.
        captureState = CaptureState.Running
        screenState = ScreenState.RunningState()
        recordingActiveLive.value = true
        val audioMode = if (muteMicEnabledLive.value == true) AudioCaptureMode.NO_CAPTURE else AudioCaptureMode.CAPTURE
        controller.startVideoRecording(file, file.path, audioMode, recordSpeed)
        viewModelScope.launch { startVideoRecordingJob(this@CameraViewModel) }
    }

    fun stopRecording() {
        if (captureState != CaptureState.Running) return
        // Idle is set before the controller stops; onClipRecorded sets it again when the file
        // arrives.
        captureState = CaptureState.Idle
        screenState = ScreenState.StoppedState
        controller.stopRecording()
        viewModelScope.launch { stopVideoRecordingJob(this@CameraViewModel) }
    }

    // Runs on the main thread through onVideoSaved's launch. The clip is the last record of the
    // current chunk whose path matches the file, or else the chunk's last record; with none, no
    // clip event is posted.
    private fun onClipRecorded(file: File) {
        captureState = CaptureState.Idle
        recordingActiveLive.value = false
        videoRecordingFinishedJob(this, file)
        val clip = recordingSession.getCurrentChunk().videoRecords.lastOrNull { it.sourceUri.path == file.path }
            ?: recordingSession.getCurrentChunk().videoRecords.lastOrNull()
        clip?.let { recordedVideoLive.value = Event(it) }
        // A clip that uses up the remaining time moves the screen on by itself.
        if (recordingTimeLeft <= 0) proceedEventLive.value = Event(Unit)
    }

    // The limit stays set after this clip. If startRecording returns without starting,
    // autoStopTime is still changed.
    fun seekRecording(durationMs: Long) {
        autoStopTime = durationMs
        startRecording()
    }

    // Removed from the local list by equality, then passed to the session's setListener.
    fun removeRecord(video: VideoDetails) {
        recordedVideos.videos.remove(video)
        recordingSession.setListener(video)
    }

    fun updateTimeLine() {
        // The kept clips' durations in recording order, for example [3000, 4500].
        galleryDetailsLive.value = Event(recordedVideos.videos.map { it.durationMs })
    }

    fun updateUiState() {
        viewStateLive.value = CameraViewState.Idle()
    }

    fun setViewState(state: CameraViewState) {
        viewStateLive.value = state
    }

    fun setRecordMode(mode: RecordMode) {
        recordModeLive.value = Event(mode)
    }

    fun setRecordSpeed(speed: Float) {
        recordSpeed = speed
        recordSpeedLive.value = speed
    }

    fun setTimerEntry(entry: TimerEntry) {
        timerStateLive.value = entry
    }

    fun setBusy(busy: Boolean) {
        // Either way, RunningState or StoppedState is replaced; not busy always gives IdleState.
        screenState = if (busy) ScreenState.LoadingState() else ScreenState.IdleState()
    }

    // Anything but FRONT, including no value, switches to FRONT.
    fun switchCameraFacing() = setCameraFacing(
        if (cameraFacingLive.value == CameraFacing.FRONT) CameraFacing.BACK else CameraFacing.FRONT
    )

    // The stored facing, the controller and cameraFacingLive are all updated, in that order.
    fun setCameraFacing(facing: CameraFacing) {
        val lens = if (facing == CameraFacing.FRONT) LensFacing.FRONT else LensFacing.BACK
        cameraFacingController.setFacing(lens)
        controller.setLensFacing(lens)
        cameraFacingLive.value = facing
    }

    // No value counts as off, so the first toggle turns the light on.
    fun toggleFlashlight() = setFlashlight(flashlightEnabledLive.value?.peekContent() != true)

    fun setFlashlight(enabled: Boolean) {
        controller.setFlash(enabled)
        // A new event is posted only when the state differs, so observers get no repeat for the
        // same value.
        if (flashlightEnabledLive.value?.peekContent() != enabled) flashlightEnabledLive.value = Event(enabled)
    }

    fun toggleMuteMic() {
        // No value counts as unmuted, so the first toggle mutes; the next startRecording also
        // reads the new value.
        val muted = muteMicEnabledLive.value != true
        controller.setMuted(muted)
        muteMicEnabledLive.value = muted
    }

    /** The pinch's zoom, 0..1000 (the screen's name for it). */
    fun setOrientation(zoom: Int) = controller.setOrientation(zoom)

    fun setExposure(value: Float) = controller.setZoom(value)

    // The controller gets the point, the view size and whether the front lens is in use.
    fun updatePipPosition(x: Float, y: Float, width: Int, height: Int) =
        controller.focusAt(x, y, width, height, cameraFacingLive.value == CameraFacing.FRONT)

    // Effects

    fun setupEffectsLive() = arEffectHandler.prepareData(viewModelScope)

    // appliedMask is kept for recordingLabels; maskAppliedLive is set after the job starts.
    fun applyArEffect(effect: ArEffect) {
        appliedMask = effect
        applyMaskEffectJob(this, effect)
        maskAppliedLive.value = true
    }

    fun clearArEffect() {
        appliedMask = null
        cancelMaskJob(this)
        maskAppliedLive.value = false
    }

    // The uri is kept as the LUT's label in recordingLabels.
    fun applyLutEffect(uri: String) {
        appliedLut = uri
        applyLutEffectJob(this, uri)
        colorEffectAppliedLive.value = true
    }

    fun clearLutEffect() {
        appliedLut = null
        cancelLutJob(this)
        colorEffectAppliedLive.value = false
    }

    fun toggleBeauty() {
        val applied = beautyAppliedLive.value != true
        // Applying goes through the handler and removal through cancelBeautyEffectJob; no value
        // counts as off.
        if (applied) arEffectHandler.applyBeauty() else cancelBeautyEffectJob(this)
        beautyAppliedLive.value = applied
    }

    fun onCheckedLut(effect: CheckableArEffect) = arEffectHandler.toggleEffect(effect)

    fun onCheckedArEffect(effect: CheckableArEffect) = arEffectHandler.onEffectChecked(effect)

    fun selectEffect(effect: CheckableArEffect) = arEffectHandler.selectEffect(effect)

    fun selectArEffect(effect: CheckableArEffect) = arEffectHandler.downloadEffect(effect, viewModelScope)

    fun removeEffect(effect: CheckableArEffect) = arEffectHandler.clearEffectState()

    // Media is passed only when the effect uses background separation and a gallery resource has
    // been chosen; otherwise NoMedia.
    fun resolveArAction(activation: EffectActivation): MediaParams =
        selectedGallery?.takeIf { activation.effectInfo.usesBgSeparation }?.let { MediaParams.MediaFile(it) }
            ?: MediaParams.NoMedia

    fun onActionApplied() {
        // The controller gets a new layout only when there is a picture-in-picture source.
        if (predefinedPipSource != null) controller.setLayout(pipLayoutProvider.createLayout())
    }

    // Gallery (backgrounds) and pickers

    fun onPermissionsChanged(granted: Boolean) {
        galleryContentLive.value = Event(
            if (granted) GalleryContent.Loaded(galleryProvider.resources) else GalleryContent.NoAccess
        )
    }

    fun requestBackgroundGallery() {
        viewModelScope.launch { checkableThumbsHolder.prepareResources() }
    }

    fun setSelectedGallery(resource: SimpleGalleryResource) {
        selectedGallery = resource
        // Both jobs run in one coroutine, the separation toggle before the background is applied.
        viewModelScope.launch {
            toggleBgSeparationSelectionJob(resource, this@CameraViewModel)
            applySelectedBackgroundJob(this@CameraViewModel, resource)
        }
    }

    fun importGalleryResource(resource: SimpleGalleryResource) = setSelectedGallery(resource)

    fun findGalleryResource(uri: Uri): SimpleGalleryResource = galleryProvider.findResource(uri)

    fun selectGalleryResource(resource: SimpleGalleryResource) = setSelectedGallery(resource)

    // The picker is limited to maxMediaSources items.
    fun createMediaPickerRequest(context: Context, mode: MediaRequestMode) =
        mediaDataProvider.createRequest(context, MediaPickerContract.createArgs(mode, maxCount = maxMediaSources))

    fun launchMediaPicker(host: WeakReference<Fragment>, intent: Intent, block: (List<Uri>?) -> Unit) =
        mediaDataProvider.launch(host, intent, block)

    fun createMusicPickerRequest(context: Context, track: TrackData?) =
        musicTrackProvider.createRequest(context, TrackPickerContract.createArgs(EffectFilter.TRACK, track, 0))

    fun launchMusicPicker(host: WeakReference<Fragment>, intent: Intent, block: (TrackData?) -> Unit) =
        musicTrackProvider.launch(host, intent, block)

    // Music track

    fun applyTrack(track: TrackData?): Boolean {
        // The player is reset first, so a null track leaves it with no source and the call returns
        // false.
        audioPlayer.reset()
        track ?: return false
        audioPlayer.setSource(track.localUri)
        audioPlayer.setVolume(musicPlaybackParams.volume)
        audioPlayer.setLooping(musicPlaybackParams.looping)
        return true
    }

    fun setTrack(track: TrackData) = trackStore.setTrack(track)

    fun resetTrack() = trackStore.setTrack(null)

    fun clearSelectedTrack() = resetTrack()

    // Session end

    fun releaseCamera() {
        // Stops a running clip first (nothing happens when idle), then clears the provider and
        // tells the screen.
        stopRecording()
        sdkManagerProvider.clear()
        cameraReleasedLive.value = Event(Unit)
    }

    fun startVideoFlow() = clearLastSessionJob(this)

    fun finishCaptureSession() {
        // Clears only the local clip list; the clips kept by recordingSession are not touched
        // here.
        recordedVideos.clear()
        arEffectHandler.release()
    }

    fun refreshOutputs() = updateCurrentSessionJob(this)

    fun onDestroyView() = controller.pausePreview()

    override fun onCleared() {
        // The player is released here, when the view model is cleared, not together with the
        // camera.
        audioPlayer.release()
        super.onCleared()
    }
}
