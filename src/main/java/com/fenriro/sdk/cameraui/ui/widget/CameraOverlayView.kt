package com.fenriro.sdk.cameraui.ui.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.facing.CameraFacing
import app.media.gallery.DurationFormatter
import app.media2.ClickThrottle
import app.media2.ImageLoader
import app.ui.EffectListAdapter
import app.ui.RecordSpeed
import camera.CaptureController
import camera.CountdownController
import camera.RecordingController
import camera.TimerButtonBinder
import camera.TimerStateProvider
import camera.viewmodel.CameraViewState
import camera.viewmodel.PlaybackSpeedOption
import camera.viewmodel.RecordMode
import com.fenriro.sdk.cameraui.R
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.media.gallery.SimpleGalleryResource
import com.fenriro.sdk.core.ui.widget.TitledImageView
import com.google.android.material.tabs.TabLayout

/**
 * The controls drawn over the camera preview: side buttons, the effects and backgrounds panel,
 * the clip timeline, the record time and the video/photo tabs. It keeps what the screen tells it
 * and shows it; user actions go back through [ActionCallback].
 */
class CameraOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** Calls from the overlay to the screen. */
    interface ActionCallback {
        /** Zoom or orientation value changed. */
        fun onOrientationChanged(orientation: Int)
        /** Exposure changed. */
        fun onExposureChanged(exposure: Float)
        /** A background thumb was picked. */
        fun onBackgroundSelected(galleryResource: SimpleGalleryResource)
        /** True once enough clips are recorded. */
        fun isRecorded(): Boolean
        /** The record button was released. */
        fun onRecordingStopRequested()
        /** The record button asks to start. */
        fun onRecordRequested()
        /** The countdown ended: start recording now. */
        fun onCountdownFinished()
        /** A speed was picked. */
        fun onSpeedSelected(cameraSpeed: RecordSpeed)
        /** The backgrounds panel was asked for. */
        fun onBackgroundsRequested()
        /** Minimum clip length. */
        fun minRecordingDuration(): Long
        /** The record button was pressed. */
        fun onRecordButtonPressed()
        /** The background gallery was asked for. */
        fun onBackgroundGalleryRequested()
        /** Maximum total length. */
        fun maxRecordingDuration(): Long
        /** A gallery item was picked to import. */
        fun onGalleryItemSelected(galleryResource: SimpleGalleryResource)
        /** Recording time left. */
        fun recordingTimeLeft(): Long
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_camera_overlay, this, true)
    }

    val cameraOverlaySwitchBtn: View = findViewById(R.id.cameraOverlaySwitchBtn)
    val cameraOverlayFlashlightBtn: ImageView = findViewById(R.id.cameraOverlayFlashlightBtn)
    val cameraOverlayMuteMicBtn: ImageView = findViewById(R.id.cameraOverlayMuteMicBtn)
    val musicIconView: ImageView = findViewById(R.id.musicIconView)
    val cameraOverlayBeautyBtn: ImageView = findViewById(R.id.cameraOverlayBeautyBtn)
    val cameraOverlayColorEffectsBtn: ImageView = findViewById(R.id.cameraOverlayColorEffectsBtn)
    val cameraOverlayMasksBtn: ImageView = findViewById(R.id.cameraOverlayMasksBtn)
    val cameraOverlayRecordTimeView: TextView = findViewById(R.id.cameraOverlayRecordTimeView)
    val cameraOverlayDeleteLastBtn: View = findViewById(R.id.cameraOverlayDeleteLastBtn)
    val recordModeTabLayout: TabLayout = findViewById(R.id.recordModeTabLayout)
    val cameraOverlayNextBtn: View = findViewById(R.id.cameraOverlayNextBtn)
    val cameraOverlayCloseView: TitledImageView = findViewById(R.id.cameraOverlayCloseView)
    val cameraOverlayGalleryBtn: View = findViewById(R.id.cameraOverlayGalleryBtn)
    val bgEffectOpenGalleryBtn: View = findViewById(R.id.bgEffectOpenGalleryBtn)
    val bgEffectGalleryPermissionBtn: View = findViewById(R.id.bgEffectGalleryPermissionBtn)
    val cameraOverlaySpeedBtn: View = findViewById(R.id.cameraOverlaySpeedBtn)
    val cameraOverlayTimerBtn: TitledImageView = findViewById(R.id.cameraOverlayTimerBtn)
    val cameraOverlayPipBtn: View = findViewById(R.id.cameraOverlayPipBtn)
    val cameraOverlayDebugBtn: View = findViewById(R.id.cameraOverlayDebugBtn)
    val cameraConfigViewerCloseView: View = findViewById(R.id.cameraConfigViewerCloseView)
    val cameraConfigViewerParentView: View = findViewById(R.id.cameraConfigViewerParentView)
    internal val cameraOverlayTimeLineRecorderView: TimeLineRecorderView =
        findViewById(R.id.cameraOverlayTimeLineRecorderView)
    private val gesturesView: CameraGesturesView = findViewById(R.id.cameraOverlayGesturesView)
    private val effectsList: RecyclerView = findViewById(R.id.cameraOverlayEffectsList)
    private val bgEffectContainer: View = findViewById(R.id.bgEffectContainer)
    private val speedPanel: LinearLayout = findViewById(R.id.cameraOverlaySpeedPanel)
    private val cameraConfigViewerText: TextView = findViewById(R.id.cameraConfigViewerText)
    private val effectsAdapter = EffectListAdapter(R.layout.item_color_effect)

    private var actionCallback: ActionCallback? = null
    private var throttle: ClickThrottle? = null
    private var imageLoader: ImageLoader? = null
    private var durationFormatter: DurationFormatter? = null
    private var timeLineDurationFormatter: DurationFormatter? = null
    private var recordingController: RecordingController? = null
    private var timerAnimationProvider: CaptureController? = null
    private var timerUpdateProvider: CountdownController? = null
    private var timerStateProvider: TimerStateProvider? = null
    private var timerActionProvider: TimerButtonBinder? = null
    private var supportsMultiRecords = true
    private var lutIntensityEnabled = false
    private var recordMode = RecordMode.Video
    private var galleryItems: List<SimpleGalleryResource> = emptyList()
    private var backgroundThumbs: List<Any> = emptyList()
    private var videoDurations: List<Long> = emptyList()

    /** The panel shown now. */
    var cameraViewState: CameraViewState = CameraViewState.Idle()
        private set

    /** 1000 for colour filters (LUTs), 1001 for AR masks: the type of the list shown. */
    val effectTypeId: Int
        get() = if (cameraViewState is CameraViewState.ColorEffects) 1000 else 1001

    /** Gets the recording time left; shown as the record time while recording. */
    val remainingTimeListener: (Long) -> Unit = { left ->
        cameraOverlayRecordTimeView.text = timeLineDurationFormatter?.format(left) ?: left.toString()
    }

    init {
        effectsList.adapter = effectsAdapter
        // The Speed panel: one label a speed; a tap picks it.
        PlaybackSpeedOption.values().forEach { option ->
            speedPanel.addView(TextView(context).apply {
                setText(option.textRes)
                setTextColor(Color.WHITE)
                setPadding(24, 24, 24, 24)
                setOnClickListener { actionCallback?.onSpeedSelected(option.speed) }
            })
        }
    }

    private fun View.showIf(show: Boolean) {
        visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setSupportsAllRecordingMode(supported: Boolean) = recordModeTabLayout.showIf(supported)
    fun setSupportsFlashlight(supported: Boolean) = cameraOverlayFlashlightBtn.showIf(supported)
    fun setSupportsMuteMic(supported: Boolean) = cameraOverlayMuteMicBtn.showIf(supported)
    fun setSupportsPip(supported: Boolean) = cameraOverlayPipBtn.showIf(supported)
    fun setSupportsSpeedRecording(supported: Boolean) = cameraOverlaySpeedBtn.showIf(supported)
    fun setSupportsSwitchFacing(supported: Boolean) = cameraOverlaySwitchBtn.showIf(supported)
    fun setSupportsExternalMusic(supported: Boolean) = musicIconView.showIf(supported)
    fun setSupportsGallery(supported: Boolean) = cameraOverlayGalleryBtn.showIf(supported)

    fun setSupportsMultiRecords(supported: Boolean) {
        supportsMultiRecords = supported
        cameraOverlayDeleteLastBtn.showIf(supported)
    }

    fun setLutIntensityEnabled(enabled: Boolean) {
        lutIntensityEnabled = enabled
    }

    fun setActionPerIntervalHandler(throttle: ClickThrottle) {
        this.throttle = throttle
    }

    fun setRecordingAnimationProvider(controller: RecordingController) {
        recordingController = controller
    }

    fun setTimerAnimationProvider(controller: CaptureController) {
        timerAnimationProvider = controller
    }

    fun setTimerUpdateProvider(controller: CountdownController) {
        timerUpdateProvider = controller
    }

    fun setTimerStateProvider(provider: TimerStateProvider) {
        timerStateProvider = provider
        cameraOverlayTimerBtn.showIf(provider.isEnabled())
    }

    fun setTimerActionProvider(binder: TimerButtonBinder) {
        timerActionProvider = binder
    }

    fun setImageLoader(loader: ImageLoader) {
        imageLoader = loader
    }

    fun setDurationFormatter(formatter: DurationFormatter) {
        durationFormatter = formatter
    }

    fun setTimeLineDurationFormatter(formatter: DurationFormatter) {
        timeLineDurationFormatter = formatter
    }

    internal fun setTimeLineMode(mode: TimeLineRecorderView.TimeLineMode) =
        cameraOverlayTimeLineRecorderView.setTimeLineMode(mode)

    fun setActionCallback(callback: ActionCallback) {
        actionCallback = callback
        findViewById<View>(R.id.cameraOverlayRecordBtn).setOnClickListener { callback.onRecordButtonPressed() }
    }

    fun setCameraGestureCallback(callback: CameraGesturesView.CameraGestureCallback) {
        gesturesView.cameraGestureCallback = callback
    }

    fun setCheckedEffectActionCallback(callback: EffectListAdapter.EffectClickListener) =
        effectsAdapter.setCallback(callback)

    fun setCameraViewState(state: CameraViewState) {
        cameraViewState = state
        effectsList.showIf(state is CameraViewState.ColorEffects || state is CameraViewState.Masks)
        bgEffectContainer.showIf(state is CameraViewState.Backgrounds)
        speedPanel.showIf(state is CameraViewState.Speed)
    }

    /** Shows an effect list; [animate] is true when the panel opens with it. */
    fun showEffects(effects: List<CheckableArEffect>, animate: Boolean) {
        effectsAdapter.submitList(effects)
        effectsList.showIf(true)
    }

    /** The effect list is being loaded: clears the old one. */
    fun clearEffects() = effectsAdapter.clearItems()

    fun setMaskApplied(applied: Boolean) {
        cameraOverlayMasksBtn.isSelected = applied
    }

    fun setColorEffectApplied(applied: Boolean) {
        cameraOverlayColorEffectsBtn.isSelected = applied
    }

    /** Beauty on or off. */
    fun setBeautyApplied(applied: Boolean) {
        cameraOverlayBeautyBtn.isSelected = applied
    }

    /** Flashlight on or off. */
    fun setFlashlightEnabled(enabled: Boolean) {
        cameraOverlayFlashlightBtn.isSelected = enabled
    }

    fun setMuteMicEnabled(enabled: Boolean) {
        cameraOverlayMuteMicBtn.isSelected = enabled
    }

    fun setCameraFacing(facing: CameraFacing) {
        cameraOverlayFlashlightBtn.isEnabled = facing == CameraFacing.BACK
    }

    fun setSpeed(speed: RecordSpeed) = setRecordingSpeedIcon(speed)

    fun setRecordingSpeedIcon(speed: RecordSpeed) {
        cameraOverlaySpeedBtn.contentDescription = speed.name
        PlaybackSpeedOption.values().forEachIndexed { i, option ->
            (speedPanel.getChildAt(i) as TextView).setTextColor(if (option.speed == speed) Color.YELLOW else Color.WHITE)
        }
    }

    fun setRecordMode(mode: RecordMode) {
        recordMode = mode
        recordModeTabLayout.getTabAt(mode.ordinal)?.takeIf { !it.isSelected }?.select()
    }

    /** Controls other than the record button enabled or not (disabled while an effect records). */
    fun setControlsEnabled(enabled: Boolean) {
        listOf(cameraOverlayGalleryBtn, cameraOverlayNextBtn, cameraOverlaySwitchBtn).forEach { it.isEnabled = enabled }
    }

    /** The background gallery button enabled or not. */
    fun setBackgroundGalleryEnabled(enabled: Boolean) {
        bgEffectOpenGalleryBtn.isEnabled = enabled
    }

    /** Recording started. */
    fun onRecordingStarted() {
        cameraOverlayTimeLineRecorderView.addRecordingEntry(0)
    }

    fun setVideoRecordingProgress(durationMs: Long) =
        cameraOverlayTimeLineRecorderView.setRecordingProgress(durationMs)

    /** A clip was recorded: adds it to the timeline. */
    fun addRecordedClip(durationMs: Long) {
        cameraOverlayTimeLineRecorderView.addEntry(durationMs, actionCallback?.minRecordingDuration() ?: 0)
        cameraOverlayNextBtn.isEnabled = actionCallback?.isRecorded() ?: true
    }

    /** The last clip is about to be deleted: highlights it. */
    fun highlightLastClip() = cameraOverlayTimeLineRecorderView.highlightLastEntry()

    /** The last clip was deleted. */
    fun removeLastClip() = cameraOverlayTimeLineRecorderView.trimEntries()

    /** All clips were dropped. */
    fun clearClips() = cameraOverlayTimeLineRecorderView.clear()

    fun setVideoDurations(durations: List<Long>) {
        videoDurations = durations
        cameraOverlayDeleteLastBtn.isEnabled = durations.isNotEmpty()
    }

    /** Durations of the gallery videos shown. */
    fun setGalleryVideoDurations(durations: List<Long>) {
        videoDurations = durations
    }

    /** No storage access: the gallery and backgrounds ask for it. */
    fun showStorageAccessRequest() {
        bgEffectGalleryPermissionBtn.showIf(true)
        bgEffectOpenGalleryBtn.showIf(false)
    }

    /** Gallery items to pick from. */
    fun setGalleryItems(items: List<SimpleGalleryResource>) {
        galleryItems = items
    }

    fun setupBackgroundMaskContainer(hasAccess: Boolean) {
        bgEffectGalleryPermissionBtn.showIf(!hasAccess)
        bgEffectOpenGalleryBtn.showIf(hasAccess)
    }

    fun setBackgroundMaskThumbs(thumbs: List<Any>) {
        backgroundThumbs = thumbs
    }

    /** Title and artist of the music track; nulls clear them. */
    fun setMusicTrack(title: String?, artist: String?) {
        musicIconView.contentDescription = listOfNotNull(title, artist).joinToString(" - ")
        musicIconView.isSelected = title != null
    }

    fun setRenderFps(fps: Float) = showDebugLine("render fps: $fps")

    fun setCameraFps(fps: Float) = showDebugLine("camera fps: $fps")

    fun setCameraInfoText(text: String) = showDebugLine(text)

    /** Sensor ISO and exposure time. */
    fun setSensorInfo(iso: Int, exposureTime: Long) = showDebugLine("iso: $iso exposure: $exposureTime")

    private fun showDebugLine(line: String) {
        cameraConfigViewerText.text = line
    }
}
