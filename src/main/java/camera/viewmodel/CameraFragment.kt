/*
 * Runs the camera screen. It connects a CameraOverlayView and the preview SurfaceView to
 * CameraViewModel: overlay, gesture and effect-list callbacks become view model calls, and the
 * view model's LiveData is drawn back onto the overlay. Setup happens in onViewCreated. The
 * timeline mode is built before setupOverlayView reads it, the observers are registered on
 * viewLifecycleOwner, and then the host is told onViewReady. Results leave through
 * OnActionCallback and UriBatchListener, which onAttach takes from the parent fragment or the host
 * context. Closing goes through closeCamera, which releases the camera and lets
 * CloseOnResultObserver either leave or stay once the release is reported.
 */
package camera.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.TooltipCompat
import androidx.core.net.toFile
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import app.alert.AlertType
import app.media2.BackgroundEffectHandler
import app.media2.ClickThrottle
import app.media2.ImageLoader
import app.media2.MediaAccessChecker
import app.media2.MediaRequestMode
import app.media2.EffectActivation
import app.media2.ScanEffectProvider
import app.media2.setThrottledClickListener
import app.core.CameraLimitException
import app.core.CameraRecordingException
import app.core.Dialog
import app.core.EffectUnsupportedException
import app.core.ResetSessionAlert
import app.media.gallery.DurationFormatter
import app.media.gallery.Session
import app.media.gallery.TrackValidationResult
import app.effects.MaskNotFoundException
import app.extensions.cameraAndAudioPermissions
import app.extensions.hasPermissions
import app.extensions.setThrottledClickListener as setOnSafeClickListener
import app.extensions.showSnackbarText as showSnackbar
import app.extensions.showSnackbarRes
import app.extensions.showToastText as showToast
import app.extensions.storagePermissions
import app.extensions.toMediator
import app.facing.CameraFacing
import app.media.VideoDetails
import app.network.EffectException
import app.effects3.HttpException
import app.network.ImageToVideoException
import app.effects3.StatusCodeException
import app.pip.PipHeadphonesDialog
import app.pip.PipSettingsDialog
import app.pip.PictureInPictureSourceParams
import camera.CaptureController
import camera.CountdownController
import app.timer.FocusIndicator
import camera.RecordingController
import camera.TimerEntry
import app.timer.TimerStateListener
import app.ui.ActionListener
import app.ui.RecordSpeed
import app.ui.BaseFragment
import app.ui.EffectListAdapter
import app.ui.GalleryPermissionListener
import camera.Navigator
import app.ui.OnTrackSelectedListener
import app.ui.StoragePermissionRequester
import app.ui.UiRequestContract
import app.ui.VisibilityCallback
import app.ui.util.popBackStackByTag
import app.android.isConnectionFailure
import app.android.isFileUrl as isFileUri
import app.android.setOnTabSelectedListener
import app.android.toErrorMessage as toMessage
import camera.R
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import com.fenriro.sdk.cameraui.data.PipConfig
import com.fenriro.sdk.cameraui.session.CameraSessionType
import com.fenriro.sdk.cameraui.ui.widget.CameraGesturesView
import com.fenriro.sdk.cameraui.ui.widget.CameraOverlayView
import com.fenriro.sdk.core.ui.widget.WaitDialogView
import com.fenriro.sdk.cameraui.ui.widget.TimeLineRecorderView
import app.media.gallery.UriBatchListener
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.media.gallery.SimpleGalleryResource
import camera.CameraCallback
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.MessageFormat
import java.util.concurrent.TimeUnit

/**
 * The fragment is itself the listener for track picks, timer choices, dialog navigation,
 * visibility changes and gallery permission results, so those components call straight back into
 * it.
 */
class CameraFragment : BaseFragment(),
    OnTrackSelectedListener,
    TimerStateListener,
    Navigator,
    VisibilityCallback,
    GalleryPermissionListener {

    private val cameraConfig by inject<CaptureController>()
    private val editor: RecordingController by inject()
    private val audio: ClickThrottle by inject()
    private val quality: ImageLoader by inject()
    private val navigation: CountdownController by inject()
    private val video: MediaAccessChecker by inject()
    private val details: CameraCallback by inject()
    private val settings: DurationFormatter by inject()
    private val timeFormatter: DurationFormatter by inject()
    private val durationFormatter: DurationFormatter by inject()

    // Views of fragment_camera, looked up on the current view.
    private val cameraParentView: ViewGroup get() = requireView().findViewById(R.id.cameraParentView)
    private val surfaceView: SurfaceView get() = requireView().findViewById(R.id.surfaceView)
    private val cameraOverlayView: CameraOverlayView get() = requireView().findViewById(R.id.cameraOverlayView)
    private val cameraWaitDialog: WaitDialogView get() = requireView().findViewById(R.id.cameraWaitDialog)

    /**
     * Host listener set in onAttach and cleared in onDetach. Every call on it uses ?., so calls
     * made while it is null are dropped.
     */
    private var actionCallback: OnActionCallback? = null

    /**
     * Receives picked gallery URIs. It is set and cleared together with actionCallback.
     */
    private var galleryResultHandler: UriBatchListener? = null

    /**
     * Built by initTimeLineMode from maxRecordingDuration. It is lateinit, so it must be assigned
     * before setupOverlayView hands it to the overlay.
     */
    private lateinit var timeLineMode: TimeLineRecorderView.TimeLineMode

    /**
     * True only while the Masks view state is active (see setRecordingEnabled). While it is set,
     * taps go to the view model's touch listener instead of moving the focus indicator.
     */
    private var recordingEnabled = false
    /**
     * Set from the active effect's usesTouches in applyCameraAction. When true, it also sends taps
     * to the touch listener.
     */
    private var frontOnlyEffect = false

    /**
     * Resolved with the activity's base context as its parameter and handed to the overlay in
     * setupOverlayView.
     */
    private val imageLoader: ImageLoader by inject {
        parametersOf(requireActivity().baseContext)
    }

    /**
     * The named qualifiers select three separately defined formatters. This one is for the overlay
     * timeline, galleryDurationFormatter is for gallery item durations, and
     * videoTimeIntervalFormatter is for the record time label.
     */
    private val cameraTimelineDurationFormatter: DurationFormatter by inject(named("cameraTimelineDurationFormatter"))

    private val galleryDurationFormatter: DurationFormatter by inject(named("galleryDurationFormatter"))

    private val videoTimeIntervalFormatter: DurationFormatter by inject(named("videoTimeIntervalFormatter"))

    private val permissionChecker: MediaAccessChecker by inject()

    override val layoutId: Int = R.layout.fragment_camera

    /**
     * Stores only the top system inset, as topOffset. copy keeps every other preview setting
     * unchanged.
     */
    override val insetsListener: (WindowInsets) -> Unit = {
        viewModel.previewConfig = viewModel.previewConfig.copy(
            topOffset = it.systemWindowInsetTop
        )
    }

    /**
     * Records which flow started a gallery or storage-permission request, so
     * onGalleryPermissionResult and the picker callback know where the result belongs.
     */
    private var mediaRequestMode = MediaRequestMode.NORMAL

    private val focusIndicator: FocusIndicator by inject()

    /**
     * Passes overlay events to the view model. The overlay also queries it for recording state and
     * duration limits.
     */
    private val overlayActionCallback = object : CameraOverlayView.ActionCallback {

        override fun onOrientationChanged(orientation: Int) {
            viewModel.setOrientation(orientation)
        }

        override fun onExposureChanged(exposure: Float) {
            viewModel.setExposure(exposure)
        }

        override fun onBackgroundSelected(galleryResource: SimpleGalleryResource) {
            viewModel.setSelectedGallery(galleryResource)
        }

        override fun isRecorded(): Boolean = viewModel.recordedVideos.isRecorded()

        override fun onRecordingStopRequested() {
            viewModel.onRecordingStopRequested()
        }

        override fun onRecordRequested() {
            // Record requests are ignored unless the fragment is resumed, so a request that
            // arrives while paused starts nothing.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                viewModel.onRecordRequested()
            }
        }

        override fun onCountdownFinished() {
            // The end of the countdown starts recording. An IOException is only logged, and
            // nothing is shown to the user.
            try {
                viewModel.startRecording()
            } catch (e: IOException) {
                Log.w(TAG, "cannot record!", e)
            }
        }

        override fun onSpeedSelected(cameraSpeed: RecordSpeed) {
            viewModel.setRecordSpeed(cameraSpeed.speedValue)
            // The speed change is followed by a UI state refresh through onInsetsApplied.
            onInsetsApplied()
        }

        override fun onBackgroundsRequested() {
            viewModel.setViewState(CameraViewState.Backgrounds())
        }

        // Duration limits and time left are read from the view model each time the overlay asks;
        // the overlay keeps no copy here.
        override fun minRecordingDuration(): Long = viewModel.minRecordingDuration

        override fun onRecordButtonPressed() {
            viewModel.onRecordButtonPressed()
        }

        override fun onBackgroundGalleryRequested() {
            viewModel.requestBackgroundGallery()
        }

        override fun maxRecordingDuration(): Long = viewModel.maxRecordingDuration

        override fun onGalleryItemSelected(galleryResource: SimpleGalleryResource) {
            viewModel.importGalleryResource(galleryResource)
        }

        override fun recordingTimeLeft(): Long = viewModel.recordingTimeLeft
    }

    // Effect type ids: 1000 - color effects (LUTs), 1001 - AR masks
    private val checkedEffectActionCallback = object : EffectListAdapter.EffectClickListener {
        // When checked is false the effect is applied, otherwise the effect of the overlay's current
        // type is cleared. The view model is then told by type id, and ids other than 1000 and
        // 1001 are ignored.
        override fun onEffectClicked(checkableEffect: CheckableArEffect) {
            if (!checkableEffect.checked) {
                applyArEffect(checkableEffect.arEffect)
            } else {
                applyCheckedEffect()
            }

            when (checkableEffect.arEffect.typeId) {
                1000 -> viewModel.onCheckedLut(checkableEffect)
                1001 -> viewModel.onCheckedArEffect(checkableEffect)
            }
        }

        // A null effect is ignored. The effect is marked as downloading before the view model
        // selects it by type id. clearArEffect and removeEffect then run for either type.
        override fun onEffectClickedAt(effect: CheckableArEffect?, position: Int) {
            val checkableEffect = effect ?: return
            checkableEffect.isDownloading = true
            when (checkableEffect.arEffect.typeId) {
                1000 -> viewModel.selectEffect(checkableEffect)
                1001 -> viewModel.selectArEffect(checkableEffect)
            }
            viewModel.clearArEffect()
            viewModel.removeEffect(checkableEffect)
        }
    }

    private val cameraGestureCallback = object : CameraGesturesView.CameraGestureCallback {
        override fun onZoom(i: Int) {
            viewModel.setOrientation(i)
        }

        // When neither the Masks recording state nor a touch-driven effect is active, a tap moves
        // the focus indicator and sends the tap point and surface size to updatePipPosition.
        // Otherwise the raw event goes to the view model's touch listener, if one is set.
        override fun onTap(event: MotionEvent, x: Float, y: Float) {
            if (!recordingEnabled && !frontOnlyEffect) {
                moveCameraIndicator(x, y)
                viewModel.updatePipPosition(
                    x,
                    y,
                    surfaceView?.width ?: 0,
                    surfaceView?.height ?: 0
                )
            } else {
                viewModel.touchListener?.onTouch(surfaceView, event)
            }
        }

        // A double tap reuses the switch button's click, so it passes through the same throttled
        // listener. It only does so when the config allows it.
        override fun onDoubleTap2() {
            if (viewModel.cameraConfig.switchFacingOnDoubleTap) {
                cameraOverlayView.cameraOverlaySwitchBtn.performClick()
            }
        }
    }

    /**
     * Read once, on first use from onViewCreated, with no locking. newInstance always stores a
     * session type, so a fragment created any other way fails on this cast.
     */
    private val sessionType by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getSerializable(EXTRA_SESSION_TYPE) as CameraSessionType
    }

    /**
     * Null when no picture-in-picture config was passed. In that case the view model gets
     * PictureInPictureSourceParams.EMPTY and shouldShowPipPrompt receives null.
     */
    private val pipConfig by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<PipConfig>(EXTRA_PICTURE_IN_PICTURE_CONFIG)
    }

    /**
     * Enabled from the start. closeCamera sets its enabled flag so that the final activity back
     * press can pass through to the next handler.
     */
    private val backCallback = object : OnBackPressedCallback(true) {

        override fun handleOnBackPressed() {
            // The gallery opened over the camera hands its back on (empty pick): it is closed, the camera stays.
            if (parentFragmentManager.popBackStackByTag("GalleryContainer")) return
            // Anything onBackPressedHandled does not handle closes the camera and leaves the
            // screen.
            if (!onBackPressedHandled()) {
                closeCamera(false)
            }
        }
    }

    internal val viewModel: CameraViewModel by viewModel {
        parametersOf(
            pipConfig?.let { PictureInPictureSourceParams(it.video, it.videoPlaybackVolume) }
                ?: PictureInPictureSourceParams.EMPTY
        )
    }

    /**
     * Views that receive window insets: every direct child of cameraParentView except the preview
     * surface, the overlay and the wait dialog, plus the overlay's timeline recorder.
     */
    override val insetsTargets: Sequence<View>
        get() = cameraParentView.children.filter {
            it != surfaceView && it != cameraOverlayView && it != cameraWaitDialog
        } + cameraOverlayView.cameraOverlayTimeLineRecorderView

    /**
     * Inset changes end in a UI state refresh. The fragment also calls this directly after actions
     * that change the layout, such as speed or beauty toggles.
     */
    override fun onInsetsApplied() {
        viewModel.updateUiState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "CameraFragment - onCreate")
        // Held weakly so the view model, which can outlive this fragment, does not keep the
        // fragment from being collected.
        viewModel.sessionHost = WeakReference(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The parent fragment is preferred over the host context. If neither implements the
        // interface, the failure is logged with Log.wtf and the callback stays null.
        actionCallback = when {
            parentFragment is OnActionCallback -> parentFragment as OnActionCallback
            this.context is OnActionCallback -> this.context as OnActionCallback
            else -> {
                if (this.context == null) {
                    Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                } else {
                    Log.wtf(javaClass.simpleName, "Can not get ${OnActionCallback::class.java.simpleName} callback")
                }
                null
            }
        }

        // Resolved in the same order as actionCallback.
        galleryResultHandler = when {
            parentFragment is UriBatchListener -> parentFragment as UriBatchListener
            this.context is UriBatchListener -> this.context as UriBatchListener
            this.context == null -> {
                Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                null
            }
            else -> {
                Log.wtf(javaClass.simpleName, "Can not get ${UriBatchListener::class.java.simpleName} callback")
                null
            }
        }

        // Registered with this fragment as lifecycle owner. The dispatcher therefore calls it only
        // while the fragment is at least started, and removes it on destroy.
        requireActivity().onBackPressedDispatcher.addCallback(this, backCallback)
    }

    /**
     * Both listeners are dropped so a detached fragment keeps no reference to its host.
     */
    override fun onDetach() {
        super.onDetach()
        actionCallback = null
        galleryResultHandler = null
    }

    /**
     * Checks run in priority order: a running capture is stopped first; otherwise a non-idle
     * screen either refreshes the UI (no recording support), asks to reset a started session, or
     * closes. An idle screen is not handled and returns false; every other path returns true.
     */
    fun onBackPressedHandled(): Boolean {
        when {
            viewModel.captureState is CaptureState.Running -> {
                stopRecordingIfNeeded()
            }

            viewModel.screenState != ScreenState.Idle -> {
                if (!viewModel.isRecordingSupported()) {
                    onInsetsApplied()
                } else {
                    if (viewModel.isRecordStarted()) {
                        showResetSessionAlert()
                    } else {
                        handleCloseRequest()
                    }
                }
            }

            else -> return false
        }
        return true
    }

    override fun onVisibilityChanged(visible: Boolean) {
        if (visible) {
            // Without storage permission the overlay's showStorageAccessRequest() is called. The view model is told the
            // permission state either way.
            val hasStoragePermissions = requireActivity().hasPermissions(storagePermissions)
            if (!hasStoragePermissions) {
                cameraOverlayView.showStorageAccessRequest()
            }
            viewModel.onPermissionsChanged(hasStoragePermissions)
        }
    }

    /**
     * mediaRequestMode says which flow asked. NORMAL loads the gallery only when permission is
     * granted. FEATURE_BACKGROUND passes the result to the background mask container either way.
     * Other modes do nothing.
     */
    override fun onGalleryPermissionResult(isGranted: Boolean) {
        when (mediaRequestMode) {
            MediaRequestMode.NORMAL -> {
                if (isGranted) {
                    loadGalleryItems(MediaRequestMode.NORMAL)
                }
            }
            MediaRequestMode.FEATURE_BACKGROUND -> {
                cameraOverlayView.setupBackgroundMaskContainer(isGranted)
            }
            else -> Unit
        }
    }

    override fun onTimerStateSelected(state: TimerEntry) {
        viewModel.setTimerEntry(state)
    }

    /**
     * Added to the child back stack under its tag, so a back press pops the dialog.
     */
    override fun showDialog(dialog: Fragment, tag: String) {
        childFragmentManager
            .beginTransaction()
            .add(dialog, tag)
            .addToBackStack(tag)
            .commit()
    }

    /**
     * The timer button picked a countdown: it applies to the next recording.
     */
    override fun openTimer(timer: TimerEntry) {
        viewModel.setTimerEntry(timer)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "CameraFragment - onViewCreated")
        // timeLineMode must exist before setupOverlayView passes it to the overlay.
        initTimeLineMode()
        viewModel.bindSurface(surfaceView)

        setupOverlayView()

        cameraOverlayView.setCheckedEffectActionCallback(checkedEffectActionCallback)

        // Each observer here that unwraps an event acts only when getContentIfNotHandled returns
        // content.
        viewModel.galleryContentLive
            .observe(viewLifecycleOwner, Observer { event ->
                event?.getContentIfNotHandled()?.let { handleGalleryContent(it) }
            })

        viewModel.captureResultLive
            .observe(viewLifecycleOwner, Observer { event ->
                event?.getContentIfNotHandled()?.let { handleRecordingResult(it) }
            })

        viewModel.errorLive
            .observe(viewLifecycleOwner, Observer { event ->
                event?.getContentIfNotHandled()?.let {
                    // The first matching branch wins. Connection failures are tested before any
                    // exception type, and anything unmatched shows its own message or a generic
                    // one. For a CameraLimitException with maxRecordingDuration 60000 ms, the
                    // message receives 60.0 seconds.
                    val message = when {
                        it.isConnectionFailure() -> getString(R.string.exception_msg_network_unavailable)
                        it is MaskNotFoundException || it is StatusCodeException -> getString(R.string.exception_msg_mask_is_not_found)
                        it is ImageToVideoException -> getString(R.string.exception_msg_no_space_left)
                        it is HttpException -> getString(R.string.exception_msg_mask_is_not_available)
                        it is EffectException -> getString(R.string.exception_msg_server_is_not_available)
                        it is CameraRecordingException -> getString(R.string.err_no_space_left)
                        it is CameraLimitException -> getString(
                            R.string.err_record_duration_limit,
                            TimeUnit.MILLISECONDS.toSeconds(viewModel.maxRecordingDuration).toFloat()
                        )

                        it is EffectUnsupportedException -> getString(R.string.background_effect_unsupported_video)
                        else -> it.message ?: getString(R.string.exception_msg_unknown_error)
                    }

                    cameraParentView.showSnackbar(message)
                }
            })

        viewModel.trackDataLive
            .observe(viewLifecycleOwner, Observer { applyAudioTrackLabels(it) })

        viewModel.throwableLive
            .observe(viewLifecycleOwner, Observer { event ->
                event?.getContentIfNotHandled()?.let {
                    // Same message mapping as errorLive, applied to throwableLive.
                    val message = when {
                        it.isConnectionFailure() -> getString(R.string.exception_msg_network_unavailable)
                        it is MaskNotFoundException || it is StatusCodeException -> getString(R.string.exception_msg_mask_is_not_found)
                        it is ImageToVideoException -> getString(R.string.exception_msg_no_space_left)
                        it is HttpException -> getString(R.string.exception_msg_mask_is_not_available)
                        it is EffectException -> getString(R.string.exception_msg_server_is_not_available)
                        it is CameraRecordingException -> getString(R.string.err_no_space_left)
                        it is CameraLimitException -> getString(
                            R.string.err_record_duration_limit,
                            TimeUnit.MILLISECONDS.toSeconds(viewModel.maxRecordingDuration).toFloat()
                        )

                        it is EffectUnsupportedException -> getString(R.string.background_effect_unsupported_video)
                        else -> it.message ?: getString(R.string.exception_msg_unknown_error)
                    }

                    cameraParentView.showSnackbar(message)
                }
            })

        // Only an event whose content is true opens the headphones dialog.
        viewModel.pipSettingsEvent
            .observe(viewLifecycleOwner, Observer { event ->
                if (event?.getContentIfNotHandled() == true) showPipHeadphonesDialog()
            })

        viewModel.galleryDetailsLive
            .observe(viewLifecycleOwner, Observer { event ->
                event?.getContentIfNotHandled()?.let {
                    Log.d(TAG, "cameraRecordingFinished VIDEO_DURATIONS:$it")
                    // The same durations go to both the recorded-clip display and the gallery
                    // duration display.
                    cameraOverlayView.setVideoDurations(it)
                    cameraOverlayView.setGalleryVideoDurations(it)
                }
            })

        viewModel.renderFpsLive
            .toMediator()
            .observeWith(viewLifecycleOwner) {
                Log.d(TAG, "Camera render fps = $it")
                cameraOverlayView.setRenderFps(it)
            }

        viewModel.timerLabelLive
            .toMediator()
            .observeWith(viewLifecycleOwner) {
                // Each timer label update also rebuilds the timeline mode from the current
                // maxRecordingDuration and pushes it to the overlay, so a changed limit reaches
                // the timeline.
                cameraOverlayView.cameraOverlayRecordTimeView.text =
                    videoTimeIntervalFormatter.format(it)
                initTimeLineMode()
                updateTimeLineMode()
            }

        viewModel.cameraFpsLive
            .toMediator()
            .observeWith(viewLifecycleOwner) {
                Log.d(TAG, "Camera frames fps = $it")
                cameraOverlayView.setCameraFps(it)
            }

        viewModel.cameraInfoLive
            .toMediator()
            .observeWith(viewLifecycleOwner) {
                cameraOverlayView.setCameraInfoText(it)
            }

        viewModel.captureInfoLive
            .toMediator()
            .observeWith(viewLifecycleOwner) {
                Log.d(TAG, "Camera iso = ${it.first} time = ${it.second}")
                cameraOverlayView.setSensorInfo(it.first, it.second)
            }

        viewModel.recordingStartedLive
            .toMediator()
            .observeWith(viewLifecycleOwner) {
                Log.d(TAG, "recordingChanged STARTED: $it")
                // Only a start is forwarded; false values are logged and otherwise ignored.
                if (it) {
                    cameraOverlayView.onRecordingStarted()
                }
            }

        viewModel.recordedLengthLive
            .toMediator()
            .observeWith(viewLifecycleOwner) {
                Log.d(TAG, "recordedLength: $it")
                // The overlay receives time left minus the recorded length. With recordingTimeLeft
                // 15000 and a recorded length of 4000, it receives 11000.
                cameraOverlayView.remainingTimeListener.invoke(viewModel.recordingTimeLeft - it)
                cameraOverlayView.setVideoRecordingProgress(it)
            }

        viewModel.recordModeLive
            .observe(viewLifecycleOwner, Observer { event ->
                event?.getContentIfNotHandled()?.let { mode -> cameraOverlayView.setRecordMode(mode) }
            })

        viewModel.previewModeLive
            .toMediator()
            .observeWith(viewLifecycleOwner) {
                // Applies the new effect's camera requirements, then tells the view model the
                // action has been applied.
                applyCameraAction(it)
                viewModel.onActionApplied()
            }

        viewModel.galleryThumbsLive
            .toMediator()
            .observeWith(viewLifecycleOwner) {
                cameraOverlayView.setBackgroundMaskThumbs(it)
            }

        viewModel.cameraReadyLive
            .observe(viewLifecycleOwner, Observer { event ->
                event?.getContentIfNotHandled()?.let {
                    cameraParentView.showSnackbarRes(R.string.message_camera_ready)
                }
            })

        // The event's value is forwarded to the host as onCameraReadyChanged.
        viewModel.backgroundEnabledLive
            .observe(viewLifecycleOwner, Observer { event ->
                event?.getContentIfNotHandled()?.let { actionCallback?.onCameraReadyChanged(it) }
            })

        viewModel.cameraErrorLive
            .observe(viewLifecycleOwner, Observer { event ->
                event?.getContentIfNotHandled()?.let {
                    cameraParentView.showSnackbarRes(R.string.err_camera)
                    Log.w(TAG, "Camera error: $it")
                }
            })

        // Registers the remaining effect, flashlight, recording, facing and state observers.
        observeViewModel()

        // Apply audio track only when session was restored
        if (sessionType == CameraSessionType.RESTORED_SESSION) {
            // A missing EXTRA_AUDIO_TRACK_DATA gives null, which onTrackSelected turns into
            // resetTrack.
            onTrackSelected(requireArguments().getParcelable(EXTRA_AUDIO_TRACK_DATA))
        }

        cameraOverlayView.setSpeed(RecordSpeed.fromSpeedValue(viewModel.recordSpeed))

        cameraOverlayView.setCameraGestureCallback(cameraGestureCallback)

        viewModel.recordingActiveLive
            .observe(viewLifecycleOwner, Observer { actionCallback?.onRecordingActiveChanged(it) })

        // Called last, after every observer and the gesture callback are in place.
        actionCallback?.onViewReady()
    }

    override fun onPause() {
        // The focus indicator is removed from the parent here and added back in onResume, so it is
        // attached only while the fragment is resumed.
        cameraParentView.removeView(focusIndicator.getView(requireContext()))
        super.onPause()
        Log.d(TAG, "CameraFragment - onPause")
        surfaceView.visibility = View.GONE
        cameraOverlayView.visibility = View.GONE
        // The preview stops on every pause, but stopRecording is called only in Video mode.
        viewModel.stopPreview()
        if (viewModel.recordModeLive.value?.peekContent() == RecordMode.Video) {
            stopRecordingIfNeeded()
        }
    }

    override fun onResume() {
        cameraParentView.addView(focusIndicator.getView(requireContext()))
        super.onResume()
        Log.d(TAG, "CameraFragment - onResume")
        // On return, a background effect requests its gallery again when storage access is
        // granted. For a scan effect, the view model's onActionApplied runs again.
        if (viewModel.previewModeLive.value is BackgroundEffectHandler &&
            requireActivity().hasPermissions(storagePermissions)
        ) {
            viewModel.requestBackgroundGallery()
        } else if (viewModel.previewModeLive.value is ScanEffectProvider) {
            viewModel.onActionApplied()
        }

        // Without camera and audio permissions, the host activity's onAction runs instead. The
        // activity must implement ActionListener, or this cast throws.
        if (requireActivity().hasPermissions(cameraAndAudioPermissions)) {
            onVisibilityChanged(true)
        } else {
            (requireActivity() as ActionListener).onAction()
        }

        // Surface and overlay become visible again after the checks, undoing what onPause hid.
        surfaceView.visibility = View.VISIBLE
        cameraOverlayView.visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.onDestroyView()
        // The overlay is removed from its parent after the view model has handled onDestroyView.
        cameraParentView.removeView(cameraOverlayView)
    }

    private fun observeViewModel() {
        viewModel.maskAppliedLive
            .toMediator()
            .observeWith(viewLifecycleOwner) { applied ->
                cameraOverlayView.setMaskApplied(applied)
            }

        viewModel.colorEffectAppliedLive
            .toMediator()
            .observeWith(viewLifecycleOwner) { applied ->
                cameraOverlayView.setColorEffectApplied(applied)
            }

        // ColorEffects and Masks load their effect lists by type id, 1000 and 1001. Only Masks
        // enables recording. Every other state disables recording and is passed to the overlay.
        viewModel.viewStateLive
            .toMediator()
            .observeWith(viewLifecycleOwner) { state ->
                when (state) {
                    is CameraViewState.ColorEffects -> {
                        loadEffectsForMode(1000, state)
                        setRecordingEnabled(false)
                    }
                    is CameraViewState.Masks -> {
                        loadEffectsForMode(1001, state)
                        setRecordingEnabled(true)
                    }
                    is CameraViewState.Idle -> {
                        // Returning to Idle also hides the wait dialog.
                        cameraWaitDialog.visibility = View.GONE
                        setRecordingEnabled(false)
                        cameraOverlayView.setCameraViewState(state)
                    }
                    else -> {
                        setRecordingEnabled(false)
                        cameraOverlayView.setCameraViewState(state)
                    }
                }
            }

        viewModel.flashlightEnabledLive
            .observe(viewLifecycleOwner, Observer { event ->
                event?.getContentIfNotHandled()?.let { setOverlayEnabled(it) }
            })

        // A proceed event shows the wait dialog and hands off the recordings only for
        // single-record configs. With multi-record support it does nothing.
        viewModel.proceedEventLive
            .observe(viewLifecycleOwner, Observer { event ->
                event?.getContentIfNotHandled()?.let {
                    if (!viewModel.cameraConfig.supportsMultiRecords) {
                        showWaitDialog()
                    }
                }
            })

        // A finished clip is added, and the durations and UI state are refreshed. Single-record
        // configs then proceed at once through showWaitDialog; multi-record configs just hide the
        // wait dialog.
        viewModel.recordedVideoLive
            .observe(viewLifecycleOwner, Observer { event ->
                event?.getContentIfNotHandled()?.let { video ->
                    addRecordedVideo(video)
                    updateVideoDurations()
                    onInsetsApplied()
                    if (!viewModel.cameraConfig.supportsMultiRecords) {
                        showWaitDialog()
                    } else {
                        cameraWaitDialog.visibility = View.GONE
                    }
                }
            })

        viewModel.previewBitmapLive
            .observe(viewLifecycleOwner, Observer { event ->
                event?.getContentIfNotHandled()?.let { showWaitDialogWithBitmap(it) }
            })

        viewModel.cameraFacingLive
            .toMediator()
            .observeWith(viewLifecycleOwner) { newFacing ->
                cameraOverlayView.setCameraFacing(newFacing)
            }

        viewModel.recordSpeedLive
            .toMediator()
            .observeWith(viewLifecycleOwner) { speedValue ->
                cameraOverlayView.setRecordingSpeedIcon(RecordSpeed.fromSpeedValue(speedValue))
            }

        viewModel.beautyAppliedLive
            .toMediator()
            .observeWith(viewLifecycleOwner) {
                cameraOverlayView.setBeautyApplied(it)
            }

        viewModel.muteMicEnabledLive
            .toMediator()
            .observeWith(viewLifecycleOwner) {
                cameraOverlayView.setMuteMicEnabled(it)
            }
    }

    private fun setupOverlayView() {
        // Capability flags are set first, from the view model and its cameraConfig, before any
        // listener is attached.
        cameraOverlayView.run {
            setSupportsAllRecordingMode(viewModel.supportsAllRecordingMode())
            setSupportsFlashlight(viewModel.cameraConfig.supportsFlashlight)
            setSupportsMuteMic(viewModel.cameraConfig.supportsMuteMic)
            setSupportsPip(viewModel.isPipModeAvailable())
            setSupportsMultiRecords(viewModel.cameraConfig.supportsMultiRecords)
            setSupportsSpeedRecording(viewModel.cameraConfig.supportsSpeedRecording)
            setSupportsSwitchFacing(viewModel.cameraConfig.supportsSwitchFacing)
            setSupportsExternalMusic(viewModel.supportsExternalMusic())
            setSupportsGallery(viewModel.cameraConfig.supportsGallery)
            setLutIntensityEnabled(false)

            // One throttle, resolved lazily on first use, is given to the overlay and to every
            // throttled button below.
            val throttle: ClickThrottle by inject()
            setActionPerIntervalHandler(throttle)

            cameraOverlaySwitchBtn.setThrottledClickListener(throttle) {
                viewModel.switchCameraFacing()
            }

            cameraOverlayFlashlightBtn.setThrottledClickListener(throttle) {
                viewModel.toggleFlashlight()
            }

            cameraOverlayMuteMicBtn.setThrottledClickListener(throttle) {
                viewModel.toggleMuteMic()
            }

            // The music icon opens the picker with the current track, or applies a track directly
            // when the request returns content.
            musicIconView.setThrottledClickListener(throttle) {
                applyAudioTrack(viewModel.selectedTrackData)
            }

            cameraOverlayBeautyBtn.setThrottledClickListener(throttle) {
                viewModel.toggleBeauty()
                onInsetsApplied()
            }

            cameraOverlayColorEffectsBtn.setThrottledClickListener(throttle) {
                viewModel.setViewState(CameraViewState.ColorEffects())
            }

            cameraOverlayMasksBtn.setThrottledClickListener(throttle) {
                viewModel.setViewState(CameraViewState.Masks())
            }

            cameraOverlayRecordTimeView
                .setOnClickListener {
                    viewModel.onRecordClicked()
                }

            // Deletion needs at least one clip. The last clip is highlighted and a confirmation is
            // shown. The first lambda deletes the clip; the other two only refresh UI state.
            cameraOverlayDeleteLastBtn
                .setThrottledClickListener(throttle) {
                    if (!viewModel.recordedVideos.isEmpty()) {
                        cameraOverlayView.highlightLastClip()
                        viewModel.alertShower.show(
                            WeakReference(context),
                            childFragmentManager,
                            Dialog.DELETE_LAST_VIDEO,
                            false,
                            { deleteLastRecord() },
                            { onInsetsApplied() },
                            { onInsetsApplied() }
                        )
                    }
                }

            // Clears the tooltip of every record mode tab.
            for (i in 0 until recordModeTabLayout.tabCount) {
                recordModeTabLayout.getTabAt(i)?.let { TooltipCompat.setTooltipText(it.view, null) }
            }

            // Tab 0 is Video and tab 1 is Photo. Any other position throws IllegalStateException
            // through error().
            recordModeTabLayout
                .setOnTabSelectedListener { position ->
                    val recordMode = when (position) {
                        0 -> RecordMode.Video
                        1 -> RecordMode.Photo
                        else -> error("Unknown camera record mode!")
                    }
                    viewModel.setRecordMode(recordMode)
                }

            // The initial tab follows the current record mode. Photo selects tab 1; anything else,
            // including no value, selects tab 0.
            val recordMode = viewModel.recordModeLive.value?.peekContent()
            recordModeTabLayout
                .getTabAt(if (recordMode == RecordMode.Photo) 1 else 0)
                ?.select()

            cameraOverlayNextBtn.setThrottledClickListener(throttle) {
                showWaitDialog()
            }

            // Follows the same path as the system back button, except that it does not pop the
            // gallery container first.
            cameraOverlayCloseView.setThrottledClickListener(throttle) {
                if (!onBackPressedHandled()) {
                    closeCamera(false)
                }
            }

            // Without storage access, the host activity is asked for it and must implement
            // StoragePermissionRequester. This button leaves mediaRequestMode unchanged, so the
            // permission result is handled for whichever mode was stored last.
            cameraOverlayGalleryBtn.setThrottledClickListener(throttle) {
                if (requireActivity().hasPermissions(storagePermissions)) {
                    loadGalleryItems(MediaRequestMode.NORMAL)
                } else {
                    (requireActivity() as StoragePermissionRequester).requestStoragePermission()
                }
            }

            bgEffectOpenGalleryBtn.setOnSafeClickListener {
                if (requireActivity().hasPermissions(storagePermissions)) {
                    loadGalleryItems(MediaRequestMode.FEATURE_BACKGROUND)
                } else {
                    (requireActivity() as StoragePermissionRequester).requestStoragePermission()
                }
            }

            // Stores FEATURE_BACKGROUND before asking, so onGalleryPermissionResult sends the
            // answer to the background mask container.
            bgEffectGalleryPermissionBtn.setOnSafeClickListener {
                mediaRequestMode = MediaRequestMode.FEATURE_BACKGROUND
                (requireActivity() as StoragePermissionRequester).requestStoragePermission()
            }

            cameraOverlaySpeedBtn
                .setThrottledClickListener(throttle) {
                    viewModel.setViewState(CameraViewState.Speed)
                }

            cameraOverlayTimerBtn.setThrottledClickListener(throttle) {
                // If a timer state exists, the action provider is bound to it and to the timer
                // button before the Timer view state opens.
                viewModel.timerStateLive.value?.let {
                    viewModel.timerActionProvider.bind(this@CameraFragment, it, cameraOverlayTimerBtn)
                }
                viewModel.setViewState(CameraViewState.Timer())
            }

            cameraOverlayPipBtn.setThrottledClickListener(throttle) {
                showPipSettings()
            }

            cameraOverlayDebugBtn.setThrottledClickListener(throttle) {
                cameraConfigViewerParentView.visibility = View.VISIBLE
            }

            cameraConfigViewerCloseView.setThrottledClickListener(throttle) {
                cameraConfigViewerParentView.visibility = View.GONE
            }

            // Animation and timer update providers come from separately injected controllers; the
            // timer state and action providers come from the view model.
            val recordingController: RecordingController by inject()
            setRecordingAnimationProvider(recordingController)
            val captureController: CaptureController by inject()
            setTimerAnimationProvider(captureController)
            val countdownController: CountdownController by inject()
            setTimerUpdateProvider(countdownController)

            setTimerStateProvider(viewModel.timerStateProvider)
            setTimerActionProvider(viewModel.timerActionProvider)

            // The timer already stored for the timer button, if any, is pushed into the view
            // model.
            viewModel.timerStateProvider
                .getTimerFor(cameraOverlayTimerBtn)
                ?.let { timerEntry ->
                    viewModel.setTimerEntry(timerEntry)
                }

            setImageLoader(imageLoader)
            setDurationFormatter(galleryDurationFormatter)
            setTimeLineDurationFormatter(cameraTimelineDurationFormatter)
            // Needs timeLineMode, which onViewCreated builds before calling this method.
            setTimeLineMode(timeLineMode)

            cameraOverlayCloseView.setDescription(context.getString(R.string.label_close))

            setActionCallback(overlayActionCallback)

            // The PiP prompt may open right after setup, once the action callback is in place.
            if (viewModel.shouldShowPipPrompt(pipConfig)) {
                showPipSettings()
            }
        }
    }

    /**
     * Starts a release and waits for cameraReleasedLive. With false, the back callback is
     * disabled, and the observer ends the session and calls the activity's onBackPressed, which
     * then passes by this disabled callback. With true, the callback stays on and the observer
     * only refreshes outputs.
     */
    private fun closeCamera(isBackCallbackEnabled: Boolean) {
        backCallback.isEnabled = isBackCallbackEnabled
        // Earlier observers are removed first, so only one CloseOnResultObserver reacts to this
        // release.
        viewModel.cameraReleasedLive.removeObservers(viewLifecycleOwner)
        viewModel.releaseCamera()
        viewModel.cameraReleasedLive.observe(
            viewLifecycleOwner,
            CloseOnResultObserver<Unit>(this, !isBackCallbackEnabled)
        )
    }

    /**
     * Clears the effect of the overlay's current type, not of the clicked effect. Other ids do
     * nothing.
     */
    private fun applyCheckedEffect() {
        when (cameraOverlayView.effectTypeId) {
            1000 -> viewModel.clearLutEffect()
            1001 -> viewModel.clearArEffect()
        }
    }

    /**
     * LUTs are applied by uri and AR masks with the whole effect. Other ids are ignored.
     */
    private fun applyArEffect(effect: ArEffect) {
        when (effect.typeId) {
            1000 -> viewModel.applyLutEffect(effect.uri)
            1001 -> viewModel.applyArEffect(effect)
        }
    }

    /**
     * Durations are read from the list after it has changed. The view model's timeline is updated
     * before the overlay is.
     */
    private fun updateVideoDurations() {
        val durations = viewModel.recordedVideos.videos.map { it.durationMs }
        viewModel.updateTimeLine()
        cameraOverlayView.setVideoDurations(durations)
    }

    private fun applyCameraAction(previewModeProvider: EffectActivation) {
        // An effect that takes touches changes how taps are handled. Background effects force the
        // front camera.
        frontOnlyEffect = previewModeProvider.effectInfo.usesTouches
        // The background gallery is enabled only while recording is enabled (the Masks view). For
        // any other effect it is turned off.
        if (previewModeProvider is BackgroundEffectHandler) {
            viewModel.setCameraFacing(CameraFacing.FRONT)
            cameraOverlayView.setBackgroundGalleryEnabled(recordingEnabled)
        } else {
            cameraOverlayView.setBackgroundGalleryEnabled(false)
        }
    }

    /**
     * No access makes the overlay ask for storage; loaded items go to the overlay.
     */
    private fun handleGalleryContent(content: CameraViewModel.GalleryContent) {
        when (content) {
            is CameraViewModel.GalleryContent.NoAccess -> cameraOverlayView.showStorageAccessRequest()
            is CameraViewModel.GalleryContent.Loaded -> cameraOverlayView.setGalleryItems(content.items)
        }
    }

    /**
     * A null request result does nothing.
     */
    private fun applyAudioTrack(track: TrackData?) {
        when (val requestResult =
            viewModel.createMusicPickerRequest(requireContext(), track)) {
            is UiRequestContract.RequestResult.RequestUi ->
                viewModel.launchMusicPicker(
                    WeakReference(this),
                    requestResult.intent
                ) { onTrackSelected(it) }
            is UiRequestContract.RequestResult.Content -> {
                onTrackSelected(requestResult.content)
            }
            null -> Unit
        }
    }

    /**
     * Both labels are null when trackData is null. When applyTrack returns true, the timeline mode
     * is rebuilt and sent to the overlay.
     */
    private fun applyAudioTrackLabels(trackData: TrackData?) {
        cameraOverlayView.setMusicTrack(trackData?.title, trackData?.artist)
        if (viewModel.applyTrack(trackData)) {
            initTimeLineMode()
            updateTimeLineMode()
        }
    }

    /**
     * A null track resets it. A non-null track needs either a readable local file or storage
     * permission, otherwise the track is reset. It must then pass trackValidator against
     * minRecordingDuration. A rejected track leaves the current one unchanged and shows a message
     * if there is one.
     */
    override fun onTrackSelected(data: TrackData?) {
        // isFileUri is checked first because toFile throws for a uri without the file scheme.
        val isReadableFile = data != null && data.localUri.isFileUri() && data.localUri.toFile().canRead()
        if (data != null) {
            if (!isReadableFile && !requireActivity().hasPermissions(storagePermissions)) {
                viewModel.resetTrack()
                return
            }
            val validationResult = viewModel.trackValidator.validate(data.localUri, viewModel.minRecordingDuration)
            if (validationResult != TrackValidationResult.ACCEPTABLE) {
                validationResult.toMessage(requireContext())?.let {
                    cameraParentView.showSnackbar(it)
                }
                return
            }
            viewModel.setTrack(data)
            return
        }
        viewModel.resetTrack()
    }

    /**
     * Centres the indicator on the tap, using half its measured width for both axes. With a width
     * of 80 and a tap at (200, 300), it is placed at (160, 260). Nothing happens while detached.
     */
    private fun moveCameraIndicator(x: Float, y: Float) {
        val context = context ?: return

        val view = focusIndicator.getView(context)
        val indicator = focusIndicator

        indicator.prepare()

        val viewHalfSize = view.measuredWidth / 2

        view.x = x - viewHalfSize
        view.y = y - viewHalfSize

        indicator.show()
    }

    /**
     * Controls are disabled while recording is enabled. The background gallery is enabled only
     * when the active preview mode is also a BackgroundEffectHandler.
     */
    private fun setRecordingEnabled(isEnabled: Boolean) {
        recordingEnabled = isEnabled

        cameraOverlayView.setControlsEnabled(!isEnabled)

        cameraOverlayView.setBackgroundGalleryEnabled(
            isEnabled && viewModel.previewModeLive.value is BackgroundEffectHandler
        )
    }

    /**
     * The dialog is added to the child back stack, and then the view state switches to
     * PipSettings.
     */
    private fun showPipSettings() {
        childFragmentManager
            .beginTransaction()
            .add(
                PipSettingsDialog.newInstance(),
                TAG_PIP_SETTINGS_DIALOG
            )
            .addToBackStack(TAG_PIP_SETTINGS_DIALOG)
            .commit()
        viewModel.setViewState(CameraViewState.PipSettings())
    }

    private fun showPipHeadphonesDialog() {
        PipHeadphonesDialog.newInstance().show(childFragmentManager, TAG_PIP_HEADPHONES_DIALOG)
    }

    /**
     * onPositive calls closeCamera(false), which ends the session and leaves. onNegative calls
     * closeCamera(true), which keeps the back callback on and only refreshes outputs.
     */
    private fun showResetSessionAlert() {
        showAlert(
            ResetSessionAlert,
            onPositive = { closeCamera(false) },
            onNegative = { closeCamera(true) }
        )
    }

    /**
     * Calls stopRecording without checking state. The callers here check the capture state or the
     * record mode first.
     */
    private fun stopRecordingIfNeeded() {
        viewModel.stopRecording()
    }

    /**
     * The defaults are no-ops, so callers pass only the reactions they need.
     */
    private fun showAlert(
        type: AlertType,
        withRationale: Boolean = false,
        onPositive: () -> Unit = {},
        onNegative: () -> Unit = {},
        onNeutral: () -> Unit = {},
        onCancel: () -> Unit = {}
    ) {
        viewModel.alertProvider.show(
            childFragmentManager,
            type,
            withRationale,
            onNegative,
            onPositive,
            onNeutral,
            onCancel
        )
    }

    /**
     * The previous list is cleared first, and observers from an earlier call are removed so
     * opening the list again does not stack them. showEffects gets true while the overlay is not
     * yet in state, as for a value delivered before setCameraViewState below.
     */
    private fun loadEffectsForMode(effectType: Int, state: CameraViewState) {
        cameraOverlayView.clearEffects()
        if (effectType == 1000) {
            viewModel.setupEffectsLive()
            viewModel.lutEffectsLive.removeObservers(viewLifecycleOwner)
            viewModel.lutEffectsLive.observe(viewLifecycleOwner, Observer { luts ->
                cameraOverlayView.showEffects(luts, cameraOverlayView.cameraViewState != state)
            })
        } else if (effectType == 1001) {
            viewModel.setupEffectsLive()
            viewModel.melleVioLive.removeObservers(viewLifecycleOwner)
            viewModel.melleVioLive.observe(viewLifecycleOwner, Observer { melleVio ->
                cameraOverlayView.showEffects(melleVio, cameraOverlayView.cameraViewState != state)
            })
        }
        cameraOverlayView.setCameraViewState(state)
    }

    /**
     * Clears the busy flag and shows the wait dialog with the preview bitmap.
     */
    private fun showWaitDialogWithBitmap(bitmap: Bitmap) {
        viewModel.setBusy(false)
        cameraWaitDialog.apply {
            visibility = View.VISIBLE
            setPicture(bitmap)
        }
    }

    /**
     * Rebuilds the clips from the session: the list and the overlay clips are cleared, then
     * refilled. Single-record configs drop the session's videos, so both stay empty. The last
     * flashlight value, or false if there is none, is applied again.
     */
    private fun handleRecordingResult(session: Session) {
        viewModel.recordedVideos.clear()
        cameraOverlayView.clearClips()

        addRecordedVideos(
            if (!viewModel.cameraConfig.supportsMultiRecords) {
                session.copy(videoRecords = emptyList())
            } else {
                session
            }
        )

        setOverlayEnabled(viewModel.flashlightEnabledLive.value?.peekContent() ?: false)
    }

    private fun addRecordedVideos(session: Session) {
        for (part in session.videoRecords) {
            addRecordedVideo(part)
        }
        updateVideoDurations()
    }

    /**
     * Duplicates are kept out of the list, but the overlay still gets a clip on every call.
     */
    private fun addRecordedVideo(videoDetail: VideoDetails) {
        if (!viewModel.recordedVideos.contains(videoDetail)) {
            viewModel.recordedVideos.add(videoDetail)
        }
        cameraOverlayView.addRecordedClip(videoDetail.durationMs)
    }

    /**
     * Creates a new mode object from maxRecordingDuration. updateTimeLineMode must follow for the
     * overlay to see it.
     */
    private fun initTimeLineMode() {
        timeLineMode = TimeLineRecorderView.TimeLineMode(viewModel.maxRecordingDuration)
    }

    private fun updateTimeLineMode() {
        cameraOverlayView.setTimeLineMode(timeLineMode)
    }

    /**
     * Throws IllegalStateException when there is no last record, so callers check for clips first.
     * Removing the clip from the view model also deletes its file.
     */
    private fun deleteLastRecord() {
        cameraOverlayView.removeLastClip()
        val removed = viewModel.recordedVideos.last()
            ?: error("Last record must exist!")
        viewModel.removeRecord(removed)
        updateVideoDurations()
    }

    /**
     * Stores mode first, because the picker callback and a later permission result both read
     * mediaRequestMode.
     */
    private fun loadGalleryItems(
        mode: MediaRequestMode
    ) {
        mediaRequestMode = mode
        viewModel.setBusy(false)

        when (val requestResult =
            viewModel.createMediaPickerRequest(requireContext(), mode)) {
            is UiRequestContract.RequestResult.RequestUi -> {
                viewModel.launchMediaPicker(
                    WeakReference(this),
                    requestResult.intent
                ) {
                    // Reads mediaRequestMode when the picker returns, not the mode passed in. A
                    // null result becomes an empty list, so the handler is never given null.
                    galleryResultHandler?.onUrisBatchSelected(mediaRequestMode, it ?: emptyList())
                }
            }
            is UiRequestContract.RequestResult.Content -> {
                galleryResultHandler?.onUrisBatchSelected(mediaRequestMode, requestResult.content ?: emptyList())
            }
            null -> Unit
        }
    }

    /**
     * Selects the gallery resource that matches [uri].
     * */
    fun handleGalleryUri(uri: Uri) {
        val galleryResource = viewModel.findGalleryResource(uri)
        viewModel.selectGalleryResource(galleryResource)
    }

    /**
     * Without recordings the camera closes directly; otherwise the reset alert asks first.
     */
    private fun handleCloseRequest() {
        if (viewModel.recordedVideos.isEmpty()) {
            closeCamera(false)
            return
        }
        showResetSessionAlert()
    }

    /**
     * Keeps the overlay's flashlight state and the view model's in step.
     */
    private fun setOverlayEnabled(isEnabled: Boolean) {
        cameraOverlayView.setFlashlightEnabled(isEnabled)
        viewModel.setFlashlight(isEnabled)
    }

    /**
     * The dialog, without an image, is shown only for single-record configs. In every case the
     * busy flag is cleared and the recorded videos are checked for hand-off.
     */
    private fun showWaitDialog() {
        if (!viewModel.cameraConfig.supportsMultiRecords) {
            cameraWaitDialog.visibility = View.VISIBLE
            cameraWaitDialog.hideImage()
        }
        viewModel.setBusy(false)
        updateRecordedVideos()
    }

    private fun hasRecordingAccess(): Boolean =
        requireActivity().hasPermissions(viewModel.recordingPermissions)

    /**
     * Does nothing without recording permissions. An empty list shows the duration hint. A
     * recorded list goes to the host, through onVideoRecordsSelected in camera mode and
     * onVideoRecordsReady otherwise. Any other list also shows the hint, and single-record configs
     * drop the last clip.
     */
    private fun updateRecordedVideos() {
        if (hasRecordingAccess()) {
            when {
                viewModel.recordedVideos.isEmpty() -> {
                    cameraWaitDialog.visibility = View.GONE
                    context?.showToast(buildRecordDurationMessage())
                }

                viewModel.recordedVideos.isRecorded() -> {
                    if (viewModel.isCameraMode()) {
                        notifyRecordedVideos(viewModel.recordedVideos.videos)
                    } else {
                        val videos = viewModel.recordedVideos.videos
                        actionCallback?.onVideoRecordsReady(videos, viewModel.selectedTrackData)
                    }
                }

                else -> {
                    cameraWaitDialog.visibility = View.GONE
                    context?.showToast(buildRecordDurationMessage())

                    if (!viewModel.cameraConfig.supportsMultiRecords) {
                        deleteLastRecord()
                    }
                }
            }
        }
    }

    private fun notifyRecordedVideos(videoRecords: List<VideoDetails>) {
        actionCallback?.onVideoRecordsSelected(videoRecords, viewModel.selectedTrackData)
    }

    /**
     * For example, a maxRecordedTotalVideoDurationMs of 30000 gives 30, which MessageFormat places
     * into message_record_video_duration. That text is then inserted into
     * message_record_first_video with String.format.
     */
    private fun buildRecordDurationMessage(): String {
        val recordSeconds = TimeUnit.MILLISECONDS.toSeconds(viewModel.cameraConfig.maxRecordedTotalVideoDurationMs)
        val durationText = MessageFormat.format(getString(R.string.message_record_video_duration), recordSeconds)
        return String.format(getString(R.string.message_record_first_video), durationText)
    }

    /**
     * Implemented by the parent fragment or the host context (see onAttach). Besides these calls,
     * it is asked for storage permission and for actions.
     */
    interface OnActionCallback : StoragePermissionRequester, ActionListener {
        fun onVideoRecordsReady(videos: List<VideoDetails>, trackData: TrackData?)

        fun onCameraReadyChanged(isReady: Boolean)

        fun onViewReady()

        fun onRecordingActiveChanged(isActive: Boolean)

        fun onVideoRecordsSelected(videos: List<VideoDetails>, trackData: TrackData?)
    }

    companion object {
        private const val TAG = "CameraFragment"
        private const val TAG_PIP_SETTINGS_DIALOG = "PipSettingsDialog"
        private const val TAG_PIP_HEADPHONES_DIALOG = "PipHeadphonesDialog"

        private const val EXTRA_AUDIO_TRACK_DATA = "EXTRA_AUDIO_TRACK_DATA"
        private const val EXTRA_PICTURE_IN_PICTURE_CONFIG = "EXTRA_PICTURE_IN_PICTURE_CONFIG"
        private const val EXTRA_SESSION_TYPE = "EXTRA_SESSION_TYPE"

        /**
         * The audio track is read only for RESTORED_SESSION, the PiP config may be null, and the
         * session type is required by the sessionType property.
         */
        fun newInstance(
            audioTrackData: TrackData?,
            pictureInPictureConfig: PipConfig?,
            sessionType: CameraSessionType
        ): CameraFragment = CameraFragment().apply {
            arguments = bundleOf(
                EXTRA_AUDIO_TRACK_DATA to audioTrackData,
                EXTRA_PICTURE_IN_PICTURE_CONFIG to pictureInPictureConfig,
                EXTRA_SESSION_TYPE to sessionType
            )
        }
    }
}
