package editor

import android.view.View
import app.editor.EditorData
import app.editor.TimeLineEntryPosition
import app.editor2.EditorAspectSettingsProvider
import app.media2.ConfirmationDialogConfig
import androidx.lifecycle.asLiveData
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.effects.EffectInfo2
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread
import com.fenriro.sdk.ve.thumbs.ThumbCollectorCallback
import com.fenriro.sdk.ve.thumbs.ThumbHandler
import com.fenriro.sdk.ve.thumbs.ThumbRequestParams
import com.fenriro.sdk.veui.data.aspect.AspectSettings
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import com.fenriro.sdk.veui.ui.widget.ThumbnailsView
import gl.GlViewport
import media.MediaException
import video2.PlayerEvent
import java.util.Stack
import java.util.UUID
import android.content.Context
import android.graphics.Bitmap
import app.ui.util.createBlurMask
import app.ui.util.drawBlurMask
import app.effects.square.SquareBitmapEffect
import app.editor.createCoordinatesParams
import android.graphics.Matrix
import android.net.Uri
import android.os.ParcelUuid
import android.util.Size
import android.view.SurfaceHolder
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.alert.AlertShower
import app.android.buildResourceUri
import app.editor.AspectRatioProvider
import app.editor.ColorGenerator
import app.editor.EditorEffects
import app.editor.EffectsStore
import app.editor.ThumbCollectorRegistry
import app.editor2.ConfigHolder
import app.export3.ExportTaskParams
import app.editor2.EditorApi
import app.editor2.EditorArEffectHandler
import app.editor2.EditorConfig
import app.editor2.EffectEditorLauncher
import app.editor2.EffectRemoteSource
import app.editor2.SessionJsonSerializer
import app.effects.EffectsData
import app.effects.ItemsProvider
import app.effects.PlaybackState
import app.galdenor.session.MusicEffectsViewModel
import app.giphy.EditorConfigValue
import app.mask.video.RendererFactory
import app.media.gallery.DraftManager
import app.media2.AutoSaveMode
import app.render.HardwareClassProvider
import app.render.MediaSizeResolver
import app.render.ResolutionProvider
import app.timeline.TimelineEffect
import app.ui.Event
import app.ui.PopupFactory
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import com.fenriro.sdk.core.effects.Effect
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.core.effects.FloatQuadParams
import com.fenriro.sdk.core.effects.RenderableEffect
import com.fenriro.sdk.core.effects.TimedEffectInfo
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.FenneNor
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import effect.timed.SpeedTimedEffect
import effect.timed.TimedEffect
import effect.timed.VisualTimedEffect
import effect.uri.UriEffect
import effects.util.DurationHelper
import effects.util.applyTransform
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import video.effect.EffectRegistry
import video2.PlayerPool
import video2.ScaleMode
import video2.VideoPlayer

/**
 * The editor screen's state: the session's timed effects (colour LUT, visual, speed, masks), the
 * objects on the video (text, stickers, interactions, blur), music, and the playback of the
 * preview. Restoring and saving the session run in the editor package's coroutine helpers.
 */
class EditorViewModel internal constructor(
    private val context: Context,
    val arEffectHandler: EditorArEffectHandler,
    private val editorApi: EditorApi,
    private val effectRemoteSource: EffectRemoteSource,
    private val rendererFactory: RendererFactory,
    private val config: EditorConfig,
    private val editorEffects: EditorEffects,
    private val editorConfigValue: EditorConfigValue,
    private val itemsProvider: ItemsProvider,
    private val mediaSizeResolver: MediaSizeResolver,
    private val resolutionProvider: ResolutionProvider,
    private val playerPool: PlayerPool,
    private val effectEditorLauncher: EffectEditorLauncher,
    private val effectsStore: EffectsStore,
    private val configHolder: ConfigHolder,
    private val draftManager: DraftManager,
    val alertShower: AlertShower,
    private val colorGenerator: ColorGenerator,
    private val autoSaveMode: AutoSaveMode,
    private val scaleMode: ScaleMode,
    private val musicEffectsViewModel: MusicEffectsViewModel,
    private val hardwareClassProvider: HardwareClassProvider,
    private val thumbCollectorRegistry: ThumbCollectorRegistry,
    private val aspectRatioProvider: AspectRatioProvider,
    private val backDialogFactory: PopupFactory,
) : ViewModel() {

    sealed class EditorState {
        object IdleState : EditorState()
        object LoadedState : EditorState()
        object PlayingState : EditorState()
        object PausedState : EditorState()
        object ExportingState : EditorState()
        object CancelledState : EditorState()
        object ErrorState : EditorState()
    }

    /**
     * Which kinds of effect the session holds, for the editor's buttons.
     */
    data class AppliedEffectsState(
        val blurApplied: Boolean = false,
        val colorAdjustApplied: Boolean = false,
        val interactionEffectApplied: Boolean = false,
        val maskApplied: Boolean = false,
        val stickersApplied: Boolean = false,
        val textApplied: Boolean = false,
        val timeMachineApplied: Boolean = false,
        val musicApplied: Boolean = false,
        val screenEffectApplied: Boolean = false
    ) {
        val isColorEffectsApplied get() = colorAdjustApplied
        val isVisualEffectsApplied get() = screenEffectApplied
        val isMaskEffectsApplied get() = maskApplied
        val isTimeEffectsApplied get() = timeMachineApplied
        val isAudioTrackApplied get() = musicApplied
        val isTextApplied get() = textApplied
        val isOverlayApplied get() = stickersApplied
        val isInteractionFxApplied get() = interactionEffectApplied
        val isBlurFxApplied get() = blurApplied
    }

    /**
     * What a restored session holds, in the order the restore fills it.
     */
    data class ControlsState(
        val hasMusic: Boolean,
        val hasStickers: Boolean,
        val hasText: Boolean,
        val hasVoiceOver: Boolean,
        val hasVisualEffects: Boolean,
        val hasTransitions: Boolean,
        val hasSpeedEffects: Boolean,
        val hasColorEffect: Boolean,
        val hasMaskEffects: Boolean
    )

    val seekPosition = MutableLiveData<Int>()

    val startPosition = MutableLiveData<Int>()

    val _state = MutableStateFlow<EditorState>(EditorState.IdleState)
    val editorState: StateFlow<EditorState> get() = _state
    val appliedEffectsState = MutableStateFlow<EditorState>(EditorState.IdleState)

    val appliedEffectsLiveData = MutableLiveData<AppliedEffectsState>()
    val colorEffectsState: LiveData<AppliedEffectsState> get() = appliedEffectsLiveData

    internal val playbackActionFlow = MutableStateFlow(PlaybackState.PAUSED)

    /** Set while a session is restored: playback start and the LUT job then post no state. */
    val blurDialogPending = AtomicBoolean(false)
    val _bestTransitionProcessed = AtomicBoolean(false)
    val _applySpecialTransition = MutableLiveData<ControlsState>()
    val _applyColor = MutableLiveData<Event<String>>()

    private val _effectsData = MediatorLiveData<EffectsData>()
    val effectsData: LiveData<EffectsData> get() = _effectsData
    val stickerPosition: MediatorLiveData<EffectsData> get() = _effectsData
    fun effectsData(): MediatorLiveData<EffectsData> = _effectsData

    private val _objectEffects = MutableLiveData<Set<FenneNor>>(emptySet())
    val objectEffects: LiveData<Set<FenneNor>> get() = _objectEffects
    fun objectEffects(): LiveData<Set<FenneNor>> = _objectEffects

    /** Stickers placed on the video, which count as applied stickers. */
    val effectsSnapshot: List<FenneNor>
        get() = _objectEffects.value.orEmpty().filterIsInstance<FenneNor.StickerEffect>()

    /** Visual effects chosen but not yet put on the timeline. */
    val pendingEffects = mutableListOf<Effect>()

    private val session = EditorSession(effectsStore) { _objectEffects.value.orEmpty() }
    val editorConfig: EditorSession get() = session
    fun editorSession(): EditorSession = session

    val sessionHelper: EditorApi get() = editorApi
    fun fileManager(): EditorApi = editorApi
    val stickerLoader: EffectRemoteSource get() = effectRemoteSource
    fun effectsRepository(): EditorArEffectHandler = arEffectHandler

    var sessionProvider: Job? = null
    var effectHistoryMusic: Job? = null
    fun restoreJob(): Job? = effectHistoryMusic

    private var restored: SessionJsonSerializer.SerializedEditorEffects? = null
    fun restoredEffects(): SessionJsonSerializer.SerializedEditorEffects? = restored

    var playerController: VideoPlayer? = null
        private set

    var surfaceSize: Size = Size(0, 0)
        private set

    /** Places timeline positions on the edited clips (clip, time in clip), as the player and the export read effects. */
    private val durationHelper = DurationHelper()

    /**
     * Built once, on first access, in viewModelScope, so the job is cancelled with the view model.
     * Time effects carry type 2002.
     */
    private val timeEffectsAsync by lazy {
        viewModelScope.async {
            editorEffects.time.map { effect ->
                Effect(
                    title = context.getString(effect.nameRes),
                    typeId = 2002,
                    previewUri = context.buildResourceUri(effect.iconRes),
                    provider = effect,
                    colorRes = effect.colorRes
                )
            }
        }
    }

    /**
     * Built once, on first access, like the time effects. Visual effects carry type 2001.
     */
    private val visualEffectsAsync by lazy {
        viewModelScope.async {
            editorEffects.visual.map { effect ->
                Effect(
                    title = context.getString(effect.nameRes),
                    typeId = 2001,
                    previewUri = context.buildResourceUri(effect.iconRes),
                    provider = effect,
                    colorRes = effect.colorRes
                )
            }
        }
    }

    val primaryEffects: Deferred<List<Effect>> get() = visualEffectsAsync
    val secondaryEffects: Deferred<List<Effect>> get() = timeEffectsAsync

    private val applyColorObserver = Observer<Event<String>> { event ->
        event.getContentIfNotHandled()?.let { name -> applyColor(name) }
    }

    init {
        _applyColor.observeForever(applyColorObserver)
    }

    override fun onCleared() {
        _applyColor.removeObserver(applyColorObserver)
        colorListObserver?.let { arEffectHandler.checkableEffectsLiveData.removeObserver(it) }
        colorListObserver = null
        playerController?.let { playerPool.recycle(it) }
        playerController = null
        super.onCleared()
    }

    // ---- session restore and save ----

    /** Restores the saved session onto the edited clips [ranges] (its timed effects are placed on them). */
    fun restoreSession(ranges: List<VideoRecordRange>): Job {
        durationHelper.setRanges(ranges)
        return viewModelScope.launch { restoreEffectsCoroutine(this@EditorViewModel) }
    }

    fun saveSession(block: () -> Unit = {}): Job =
        viewModelScope.launch(app.render.AppDispatchers.getIoDispatcher()) {
            SerializeEffectsCoroutine(this@EditorViewModel, block).run()
        }

    fun applySerializedEffects(data: SessionJsonSerializer.SerializedEditorEffects) {
        restored = data
        musicEffectsViewModel.applyEffects(data)
    }

    fun clearEffects() {
        effectsStore.reset()
        _objectEffects.value = emptySet()
        pendingEffects.clear()
    }

    fun clearPreview() {
        playerController?.setOverlays(emptyList())
        playerController?.setEffects(emptyList())
    }

    fun restoreVideoVolume(volume: Float) {
        session.setVideoVolume(volume)
        playerController?.setVolume(volume)
    }

    /**
     * Masks (type 4) are kept apart from the other timed effects: they are rebuilt from their
     * saved uri and put back on the video.
     */
    fun volumeController() = MaskRestorer()

    inner class MaskRestorer {
        fun restore(params: List<SerializableTimedEffectParams>) {
            session.addTimedEffects(params.mapNotNull { createTimedEffect(it) })
        }
    }

    /**
     * Rebuilds a saved timed effect: a mask from its uri, a visual, speed or transition effect from
     * the provider whose drawable class has the saved name. Other types are not saved.
     */
    fun createTimedEffect(params: SerializableTimedEffectParams): TimedEffect<*>? {
        val start = params.startOnTimelineMs.toInt()
        val end = (params.startOnTimelineMs + params.effectDurationMs).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        val drawable: Any? = when (params.type) {
            4 -> params.additionalInfo.takeIf { it.isNotEmpty() }?.let { UriEffect(Uri.parse(it)) }
            else -> (editorEffects.visual + editorEffects.time)
                .firstOrNull { it.clazz.simpleName == params.drawableClassName }?.provide()
                ?: editorEffects.transitions
                    .firstOrNull { it.clazz.simpleName == params.drawableClassName }?.provide()
        }
        return when (drawable) {
            is TimedEffectInfo -> SpeedTimedEffect(drawable, durationHelper.getTimeBundle(start), start, durationHelper.getTimeBundle(end), end)
            is RenderableEffect -> VisualTimedEffect(drawable, durationHelper.getTimeBundle(start), start, durationHelper.getTimeBundle(end), end)
            else -> null
        }
    }

    suspend fun createBitmap(params: SerializableFenneNorParams): Bitmap = loadEffectBitmap(this, params)

    private fun quad(coordinates: FenneNorCoordinatesParams) = FloatQuadParams().apply {
        applyTransform(
            coordinates.x, coordinates.y, coordinates.width, coordinates.height,
            coordinates.scale, coordinates.rotation, Matrix()
        )
    }

    private fun timed(drawable: RenderableEffect, startMs: Long, durationMs: Long): VisualTimedEffect {
        val start = startMs.toInt()
        val end = (startMs + durationMs).toInt()
        return VisualTimedEffect(drawable, durationHelper.getTimeBundle(start), start, durationHelper.getTimeBundle(end), end)
    }

    private fun addObject(effect: FenneNor) {
        _objectEffects.value = _objectEffects.value.orEmpty().filterNot { it.uuid == effect.uuid }.toSet() + effect
    }

    fun createBitmapEffect(
        uuid: ParcelUuid,
        bitmap: Bitmap,
        appearanceParams: TextOnVideoAppearanceParams,
        coordinatesParams: FenneNorCoordinatesParams,
        startOnTimelineMs: Long,
        effectDurationMs: Long,
        timelineIndex: Int,
        creationTimestampMs: Long
    ): VisualTimedEffect {
        addObject(
            FenneNor.TextEffect(
                uuid, startOnTimelineMs, effectDurationMs, timelineIndex, coordinatesParams,
                creationTimestampMs, appearanceParams, bitmap
            )
        )
        return timed(
            EffectRegistry.createImageEffect(uuid.uuid, bitmap, quad(coordinatesParams)),
            startOnTimelineMs, effectDurationMs
        )
    }

    fun createUriEffect(
        uuid: ParcelUuid,
        uri: Uri,
        coordinatesParams: FenneNorCoordinatesParams,
        title: String,
        startOnTimelineMs: Long,
        effectDurationMs: Long,
        timelineIndex: Int,
        creationTimestampMs: Long,
        hiRes: Boolean,
        hiResUrl: String
    ): VisualTimedEffect {
        addObject(
            FenneNor.StickerEffect(
                uuid, startOnTimelineMs, effectDurationMs, timelineIndex, coordinatesParams,
                creationTimestampMs, uri, hiRes, title, hiResUrl
            )
        )
        return timed(
            EffectRegistry.createVideoEffect(uuid.uuid, uri, quad(coordinatesParams)),
            startOnTimelineMs, effectDurationMs
        )
    }

    /**
     * The blur mask of a saved blur object: its shape drawn opaque at its place on the surface.
     * Null for a shape that is neither a circle nor a rectangle.
     */
    fun renderBitmap(params: SerializableFenneNorParams.Blur): Bitmap? {
        val circle = FenneNor.BlurEffect.ShapeType.isCircle(params.shape)
        if (!circle && !FenneNor.BlurEffect.ShapeType.isRectangle(params.shape)) return null
        // Drawn as the blur editor draws it (on its preview size, thumbSize), so the blur keeps its place and pixels.
        val size = mediaSizeResolver.resolveSize(resolutionProvider.getPreviewResolution(), aspect)
        return createBlurMask(
            size.width, size.height, params.coordinatesParams,
            if (circle) FenneNor.BlurEffect.ShapeType.CircleShape else FenneNor.BlurEffect.ShapeType.RectangleShape
        )
    }

    fun createRenderedEffect(
        params: SerializableFenneNorParams.Blur,
        maskBitmap: Bitmap
    ): VisualTimedEffect {
        val shape = if (FenneNor.BlurEffect.ShapeType.isCircle(params.shape)) {
            FenneNor.BlurEffect.ShapeType.CircleShape
        } else {
            FenneNor.BlurEffect.ShapeType.RectangleShape
        }
        addObject(
            FenneNor.BlurEffect(
                params.uuid, params.startOnTimelineMs, params.effectDurationMs, params.timelineIndex,
                params.coordinatesParams, params.creationTimestampMs, false, params.title, params.titleIndex,
                shape, maskBitmap, params.squareSize
            )
        )
        return timed(
            EffectRegistry.createBitmapEffect(params.uuid.uuid, maskBitmap, quad(params.coordinatesParams), params.squareSize),
            params.startOnTimelineMs, params.effectDurationMs
        )
    }

    fun createMusicEffects(params: List<SerializableMusicEffectParams>): List<TimelineEffect> = params.map {
        EditorMusicEffect(
            it.uuid, it.sourceUri, it.effectDurationMs, it.startOnSourceMs, it.startOnTimelineMs,
            it.volume, it.timelineIndex, it.playUri, it.normalSpeedEffectDurationMs, null,
            it.fadeEffect, it.sourceTitle, it.sourceDurationMs, null, it.type, it.sourceArtist, it.initialUri
        )
    }

    /** The player builds each renderer when it first draws it: nothing is loaded ahead. */
    fun effectsPreloader(): EffectsPreloader? = null

    fun interface EffectsPreloader {
        fun preload(effect: com.fenriro.sdk.core.effects.EffectInfo2, type: Int)
    }

    fun hasColorEffect(): Boolean = arEffectHandler.hasChanges || session.isColorAdjustApplied()

    fun hasMusicEffects(): Boolean = session.hasMusic() || session.hasVoiceOver()

    fun hasChanges(): Boolean = effectsStore.hasAnyEffect() || _objectEffects.value.orEmpty().isNotEmpty()

    fun currentAppliedEffects() = AppliedEffectsState(
        blurApplied = session.isBlurApplied(),
        colorAdjustApplied = session.isColorAdjustApplied(),
        interactionEffectApplied = session.isInteractionEffectApplied(),
        maskApplied = session.isMaskApplied(),
        stickersApplied = effectsSnapshot.isNotEmpty() || session.hasStickers(),
        textApplied = session.isTextApplied(),
        timeMachineApplied = session.isTimeMachineApplied(),
        musicApplied = hasMusicEffects(),
        screenEffectApplied = session.isScreenEffectApplied()
    )

    // ---- preview ----

    fun setSurfaceHolder(holder: SurfaceHolder, ranges: List<VideoRecordRange>) {
        durationHelper.setRanges(ranges)
        val player = playerController ?: playerPool.acquire(surfaceSize).also { playerController = it }
        player.setScaleMode(scaleMode)
        player.setSurface(holder)
        player.setVideoRanges(ranges)
        syncEffects()
    }

    fun releaseSurface(holder: SurfaceHolder) {
        playerController?.clearSurface(holder)
    }

    fun setCameraSize(size: Size) {
        surfaceSize = size
        playerController?.setOutputSize(size)
    }

    /** Hands the session's timed effects and music to the player. */
    fun syncEffects() {
        playerController?.setOverlays(effectsStore.effects.getEffectList())
        playerController?.setEffects(effectsStore.getEffectItems())
    }

    fun startPlayback(restored: Boolean = false, fromRestore: Boolean = false): Job =
        viewModelScope.launch { startPlaybackCoroutine(this@EditorViewModel, restored, fromRestore) }

    fun playVideo() {
        startPlayback(restored = true)
    }

    fun pauseVideo() {
        playerController?.pause()
        playbackActionFlow.value = PlaybackState.PAUSED
    }

    fun loadEffects(position: Int): Job = viewModelScope.launch { loadEffectsCoroutine(this@EditorViewModel, position) }

    // ---- colour (LUT) ----

    /**
     * Puts the chosen colour filter on the video: the default entry takes the LUT off, a filter
     * not yet on the device is downloaded first.
     */
    fun setEffectIndex(arEffect: ArEffect) {
        if (arEffect == arEffectHandler.defaultEffect) {
            reset()
            return
        }
        val previous = arEffectHandler.currentEffect
        arEffectHandler.toggleEffect(com.fenriro.sdk.core.effects.CheckableArEffect(arEffect, checked = false))
        lastEffectJob = viewModelScope.launch {
            if (arEffect.uri.isNotEmpty() && File(arEffect.uri).exists()) {
                try {
                    putLutEffectCoroutine(this@EditorViewModel, arEffect)
                } catch (e: RuntimeException) {
                    // LutEffect refuses a picture that holds no LUT: the previous filter stays on and current
                    arEffectHandler.toggleEffect(com.fenriro.sdk.core.effects.CheckableArEffect(previous, checked = false))
                    effectError.value = Event(MediaException.Failed(Effect(title = arEffect.name, typeId = arEffect.typeId)))
                    return@launch
                }
                syncEffects()
                notifyDraftSaving()
            } else {
                downloadEffectCoroutine(this@EditorViewModel, Effect(title = arEffect.name, typeId = arEffect.typeId))
            }
        }
        lastEffectJob?.invokeOnCompletion { statusCompleted() }
    }

    /** The job of the last colour filter chosen. */
    var lastEffectJob: Job? = null
        private set

    /** Takes the colour filter off. */
    fun reset() {
        arEffectHandler.resetAndPublish()
        if (effectsStore.undoLastEffect()) syncEffects()
        appliedEffectsLiveData.value = currentAppliedEffects()
        statusCompleted()
    }

    private var colorListObserver: Observer<List<com.fenriro.sdk.core.effects.CheckableArEffect>>? = null

    /** The filters are listed once playback starts (prepareData): a restored name waits for its list. */
    private fun applyColor(name: String) {
        colorListObserver?.let { arEffectHandler.checkableEffectsLiveData.removeObserver(it) }
        val observer = object : Observer<List<com.fenriro.sdk.core.effects.CheckableArEffect>> {
            override fun onChanged(value: List<com.fenriro.sdk.core.effects.CheckableArEffect>) {
                val effect = value.firstOrNull { it.arEffect.name == name } ?: return
                arEffectHandler.checkableEffectsLiveData.removeObserver(this)
                colorListObserver = null
                setEffectIndex(effect.arEffect)
            }
        }
        colorListObserver = observer
        arEffectHandler.checkableEffectsLiveData.observeForever(observer)
    }

    /** The timeline effects in the order they were laid (selectEffect), for undo. */
    private val laidEffects = Stack<TimedEffect<*>>()

    /** What the panels' Undo takes off: the effects laid there now, and the Effects and Time panels' restored ones. */
    private fun isPanelEffect(effect: TimedEffect<*>): Boolean =
        effect in laidEffects || (editorEffects.visual + editorEffects.time).any { it.clazz.isInstance(effect.drawable) }

    /** Takes the panels' effect laid last off the video (else the store's last one of theirs); false when there is none. */
    fun undo(): Boolean {
        val last = laidEffects.lastOrNull { effectsStore.findEffectByUuid(it.drawableUuid) != null }
            ?: effectsStore.effects.getEffectList().lastOrNull(::isPanelEffect) ?: return false
        return takeOff(last)
    }

    /** Takes [effect] off the video (a colour filter's LUT too) and posts what is left. */
    private fun takeOff(effect: TimedEffect<*>): Boolean {
        laidEffects.remove(effect)
        val removed = effectsStore.removeEffectById(effect.drawableUuid)
        if (removed) {
            if (effect.drawable.type == 0) arEffectHandler.resetAndPublish()
            syncEffects()
            appliedEffectsLiveData.value = currentAppliedEffects()
            canApplyEffects.value = effectsStore.effects.getEffectList().any(::isPanelEffect)
        }
        return removed
    }

    /** "Remove all effects?" (the Effects and Time panels' cancel): every effect and object comes off, the colour filter and their layers too, and their timeline bars; the music stays. */
    fun discardChanges() {
        _objectEffects.value = emptySet()
        effectsStore.effects.getEffectList().forEach { takeOff(it) }
        appliedEffectsLiveData.value = currentAppliedEffects()
        effectsHistory.value = Stack()
    }

    fun applyHiResGif(uuid: ParcelUuid) {
        val sticker = _objectEffects.value.orEmpty().filterIsInstance<FenneNor.StickerEffect>()
            .firstOrNull { it.uuid == uuid } ?: return
        addObject(sticker.copy(isHiRes = true))
    }

    fun loadHiResGif(uri: Uri, name: String, uuid: ParcelUuid): Job =
        viewModelScope.launch { LoadHiResGifCoroutine(this@EditorViewModel, uri, name, uuid).run() }

    // ---- editor screen (EditorFragment) ----

    /** A confirmation the screen is asked to show, or the step to run when none is needed. */
    sealed class DialogAction {
        class ShowDialog(val type: ConfirmationDialogConfig, val confirm: () -> Unit = {}, val reset: () -> Unit = {}) : DialogAction()
        class DoActionNext(val callback: () -> Unit) : DialogAction()
    }

    val isTimeEffectsAllowed: Boolean get() = config.editorSupportsTimeEffects
    val isVisualEffectsAllowed: Boolean get() = config.editorSupportsVisualEffects
    val isMaskEffectsAllowed: Boolean get() = config.editorSupportsMaskEffects
    /** The editor settings, shown by the overlay's config viewer. */
    val effectsVersionInfo: String get() = config.toString()
    fun getEditorFeatureConfig(): EditorConfig = config

    /** The colour filters, as the handler publishes them. */
    val colorEffects: LiveData<List<com.fenriro.sdk.core.effects.CheckableArEffect>> get() = arEffectHandler.checkableEffectsLiveData
    /** Failures of effect downloads (network, missing mask, storage). */
    val exportException: LiveData<Event<Exception>> get() = arEffectHandler.errors
    internal val isPlayedVideo: LiveData<PlaybackState> = playbackActionFlow.asLiveData()
    internal val timelineMeta = MutableLiveData<ThumbCollectorThread.ResultVideoThumbsMeta>()
    val timeline = MutableStateFlow<List<Bitmap>>(emptyList())
    val position = MutableLiveData<Int>()
    val duration = MutableLiveData<Int>()
    val screenViewport = MutableLiveData<GlViewport>()
    val effectId = MutableLiveData<UUID?>()
    val canApplyEffects = MutableLiveData<Boolean>()
    val effectsHistory = MutableLiveData<Stack<ArrayList<TimeLineEntryPosition>>>()
    val editorEventSingle = MutableLiveData<Event<Unit>>()
    val effectError = MutableLiveData<Event<MediaException>>()
    val editorActionEvent = MutableLiveData<Event<Unit>>()
    val dialogAction = MutableLiveData<Event<DialogAction>>()

    /** Set while a colour filter is being put on; read by the editor to leave the blur screen alone. */
    val isBlurBackgroundDirty: Boolean get() = blurDialogPending.get()
    var isBlurBackgroundCleared: Boolean = false
    /** A draft opened from the drafts list (its session was restored). */
    val isOpenedForEditing: Boolean get() = restored != null
    /** Changes to ask about on back; none once the user has chosen to leave (edit mode ended), so the next back leaves. */
    val isDraftEdited: Boolean get() = editMode && isOpenedForEditing && hasChanges()
    val isDiscardAvailableOnEmptyAction: Boolean get() = autoSaveMode != AutoSaveMode.DISABLED
    val isSuggestingDraftEdited: Boolean get() = editMode && !isOpenedForEditing && hasChanges()
    var isCloseByInputFieldTypingEnabled: Boolean = false
    val aspectSettings: AspectSettings get() = EditorAspectSettingsProvider().provide().default
    /** The session's aspect, else the default one; the object and blur editors size their preview by it too. */
    private val aspect get() = editorApi.aspectSettings?.aspectRatio ?: aspectSettings.aspectRatio
    /** The colour filter on now: the Filters panel's confirm (code 1000) re-applies it. */
    val resetEffectIndex: ArEffect get() = arEffectHandler.currentEffect

    private var editMode = false
    private var videoSelected = false
    private var timelineScale = 1.25F
    private var selectedEffectInfo: EffectInfo2? = null
    private var selectedEffectType: Int? = null
    private var selectedObject: FenneNor? = null

    private val playerListener = object : VideoPlayer.VideoPlayerListener {
        override fun onEvent(event: PlayerEvent) {}
        override fun onDurationsChanged(durationsMs: List<LongRange>) {
            duration.postValue(durationsMs.sumOf { it.last - it.first }.toInt())
        }
        override fun onViewportChanged(viewport: GlViewport) { screenViewport.postValue(viewport) }
        override fun onProgress(progress: Int) { position.postValue(progress) }
    }

    /** The screen's start: playback starts (listing the filters and posting the applied-effects state) unless an effect panel is open; from 0 in the default state. */
    fun startEditMode(isOptionsDialogOpen: Boolean, isDraftExists: Boolean) {
        editMode = true
        playerController?.setListener(playerListener)
        if (isOptionsDialogOpen) startPlayback(fromRestore = isDraftExists)
    }
    fun endEditMode() { editMode = false }
    fun exitFlashEditMode() { pauseVideo(); endEditMode() }
    fun exitEditMode() {
        endEditMode()
        removePlaybackListener()
    }
    fun isEditModeStateOrCarouselManagement(): Boolean = editMode
    fun removePlaybackListener() { playerController?.setListener(null) }
    fun setCameraSurface(holder: SurfaceHolder, ranges: List<VideoRecordRange>) = setSurfaceHolder(holder, ranges)
    fun getVideoSize(): Size = surfaceSize
    fun getRouter(): EffectEditorLauncher = effectEditorLauncher
    fun getTimelineScale(): Float = timelineScale
    fun setTimelineScale(scale: Float) { timelineScale = scale }
    /** The timeline's thumbnails of the edited clips (in clip order) and their layout. */
    private val thumbsCallback = object : ThumbCollectorCallback {
        override fun onThumbs(thumbs: Map<ParcelUuid, List<Bitmap?>>) { timeline.value = thumbs.values.flatten().filterNotNull() }
        override fun onMeta(meta: ThumbCollectorThread.ResultVideoThumbsMeta) { timelineMeta.value = meta }
    }
    private val thumbsHandler by lazy { ThumbHandler(thumbsCallback) }
    fun invalidateTimeline(params: ThumbnailsView.ThumbParams, ranges: List<VideoRecordRange>) {
        // The whole video spans the timeline's width.
        val config = ThumbRequestParams.ThumbsConfig(params.imageWidth, params.imageHeight, params.numPerScreen, Long.MAX_VALUE)
        val videos = ranges.map { ThumbRequestParams.ThumbVideoRequestParams(it.mediaId, it.contentUri, it.playFromMs..it.playToMs, it.rotation) }
        thumbCollectorRegistry.getOrCreateCollector("EditorViewModel", thumbsHandler).apply {
            requestParams(ThumbRequestParams(config, videos))
            collectAll()
        }
    }

    /** Loading shows while a picked colour filter is put on or taken off; setEffectIndex's job and reset end it. */
    fun statusStarted(effect: com.fenriro.sdk.core.effects.CheckableArEffect) { _state.value = EditorState.PlayingState }
    fun statusCompleted() { _state.value = EditorState.LoadedState }

    /** The effect being laid on the timeline: from where playback starts until [finishEffectApplying]. */
    private var applyingEffect: TimedEffect<*>? = null

    /** Starts putting the chosen timeline effect on the video while it plays. */
    fun selectEffect(effectInfo: EffectInfo2) {
        selectedEffectInfo = effectInfo
        val start = startPosition.value ?: 0
        applyingEffect = when (effectInfo) {
            is TimedEffectInfo -> SpeedTimedEffect(effectInfo, durationHelper.getTimeBundle(start), start)
            is RenderableEffect -> VisualTimedEffect(effectInfo, durationHelper.getTimeBundle(start), start)
            else -> null
        }?.also { effectsStore.addEffect(it); laidEffects.push(it) }
        effectId.value = UUID.randomUUID()
        playVideo()
    }
    fun finishEffectApplying() {
        pauseVideo()
        applyingEffect?.let {
            val end = position.value ?: 0
            it.setEndBounds(durationHelper.getTimeBundle(end), end)
            // the store's removeEffect re-adds the effect: a replace that notifies its listeners
            effectsStore.removeEffect(it)
            syncEffects()
            appliedEffectsLiveData.value = currentAppliedEffects()
            // the Effects and Time panels' Undo (setUndoVisible) can take it off
            canApplyEffects.value = true
        }
        applyingEffect = null
        effectId.value = null
        notifyDraftSaving()
    }
    fun deselectActiveEffect() {
        selectedEffectInfo = null
        if (effectId.value != null) effectId.value = null
    }
    fun onEffectError(effect: Effect) {
        pendingEffects.remove(effect)
        deselectActiveEffect()
    }
    fun selectEffectType(effectType: Int) {
        selectedEffectType = effectType
        pauseVideo()
        loadEffects(effectType)
    }
    fun applyInteractionEffect(effectType: Int, history: Stack<ArrayList<TimeLineEntryPosition>>) {
        effectsHistory.value = history
        canApplyEffects.value = effectsStore.hasAnyEffect()
        notifyDraftSaving()
    }
    fun setEffectIntensity(value: Float) {
        effectsStore.setIntensity(value)
        syncEffects()
    }
    fun openEffectsBrowser() { editorActionEvent.value = Event(Unit) }
    /** The interactions button: pauses and asks the screen to show the interactions sheet (onEditorActionEvent). */
    fun prepareForAddInteractions() { pauseVideo(); editorActionEvent.value = Event(Unit) }
    /** The interaction type picked in the interactions sheet; the interaction editor reads it. */
    val btnInteractionFLow = MutableStateFlow<Event<app.editor.PollType>?>(null)
    fun selectInteraction(type: app.editor.PollType) { btnInteractionFLow.value = Event(type) }
    // The interaction editor's (app.interactions.InteractionOnVideoFragment) members.
    /** The object on the video with this id, or null. */
    fun findEffect(uuid: ParcelUuid): FenneNor? = _objectEffects.value.orEmpty().find { it.uuid == uuid }
    /**
     * Puts an interaction, drawn as [bitmap] with its top left at ([x], [y]), on the video from the
     * current position to the end, like the other objects on the video (the board draws them).
     */
    fun addTextEffect(x: Float, y: Float, bitmap: Bitmap, params: com.fenriro.sdk.veui.domain.InteractionParams) {
        val startMs = (position.value ?: 0).toLong()
        val durationMs = ((duration.value ?: 0) - startMs).coerceAtLeast(0)
        val effect = FenneNor.InteractionEffect(
            ParcelUuid(UUID.randomUUID()), startMs, durationMs, 0,
            FenneNorCoordinatesParams(x, y, bitmap.width.toFloat(), bitmap.height.toFloat(), 1f, 0f),
            params = params, bitmap = bitmap
        )
        addObject(effect)
        notifyDraftSaving()
    }
    /** The text editor's fonts, from the ItemsProvider. */
    val fonts: LiveData<List<app.style.TypefaceEntry>> get() = MutableLiveData(itemsProvider.getItems())
    fun saveDraft(effect: Effect) = notifyDraftSaving()
    fun saveEffect(data: EditorData) { saveSession() }

    fun isVideoDeselected(): Boolean = !videoSelected
    fun selectVideo() { videoSelected = true }
    fun deselectVideo() { videoSelected = false }
    fun showEffectParams(effect: FenneNor?) {
        selectedObject = effect
        pauseVideo()
    }
    fun deselectEffect(effect: FenneNor.TextEffect) {
        if (selectedObject == effect) selectedObject = null
    }
    fun updateEffectParams(effect: FenneNor, params: FenneNorCoordinatesParams, isFinal: Boolean) {
        val moved = when (effect) {
            is FenneNor.TextEffect -> effect.copy(coordinatesParams = params)
            is FenneNor.StickerEffect -> effect.copy(coordinatesParams = params)
            is FenneNor.InteractionEffect -> effect.copy(coordinatesParams = params)
            is FenneNor.BlurEffect -> effect.copy(coordinatesParams = params)
        }
        addObject(moved)
        // Its layer, which the player and the export draw, follows it, as the blur editor moves its layer (updateEffectTimeline).
        effectsStore.findEffectByUuid(effect.uuid.uuid)?.let {
            params.run { ((it.drawable as RenderableEffect).renderParamsProvider as FloatQuadParams).applyTransform(x, y, width, height, scale, rotation, Matrix()) }
            if (moved is FenneNor.BlurEffect) {
                moved.maskBitmap.drawBlurMask(params, moved.type)
                (it.drawable as SquareBitmapEffect).refresh()
            }
            effectsStore.removeEffect(it)
        }
        if (isFinal) notifyDraftSaving()
    }
    fun removeEffect(effect: FenneNor, save: Boolean) {
        _objectEffects.value = _objectEffects.value.orEmpty() - effect
        if (effectsStore.removeEffectById(effect.uuid.uuid)) syncEffects()
        if (save) notifyDraftSaving()
    }
    fun updateTextOnVideoStickerOverlay(bitmap: Bitmap, params: TextOnVideoAppearanceParams, scale: Float) {
        val text = selectedObject as? FenneNor.TextEffect
        if (text != null) return addObject(text.copy(bitmap = bitmap, appearanceParams = params))
        // A new text lies from the play position to the end, as a new interaction does (addTextEffect).
        val startMs = (position.value ?: 0).toLong()
        addObject(FenneNor.TextEffect(
            ParcelUuid(UUID.randomUUID()), startMs, ((duration.value ?: 0) - startMs).coerceAtLeast(0), 0,
            createCoordinatesParams(width = bitmap.width, height = bitmap.height, videoSize = surfaceSize, scale = scale),
            appearanceParams = params, bitmap = bitmap
        ))
    }

    fun getMusicTracks(type: MusicEffectType): List<TrackData> = musicEffectsViewModel.getMusicEffects()
        .filter { it.type == type }
        .map { TrackData(it.uuid.uuid, it.sourceTitle, it.sourceUri, null) }

    /** Hands the edited video to the export (cover screen, export), saves the session and hands the current draft on. */
    fun exportVideo(ranges: VideoRangeList, applyPipEffects: Boolean, onSaved: (Boolean, Draft?) -> Unit) {
        _state.value = EditorState.ExportingState
        configHolder.config = ExportTaskParams(
            ranges, effectsStore.effects.copy(), session.musicEffects().toList(), session.videoVolume(),
            coverFrameSize = surfaceSize, aspect = aspect
        )
        saveSession {
            _state.value = EditorState.LoadedState
            onSaved(false, draftManager.getCurrentDraft())
        }
    }
    fun exportPiP() { saveSession() }

    fun leaveSuggestedDraftEdited(leaveWithName: Boolean) {
        endEditMode()
        dialogAction.value = Event(DialogAction.DoActionNext { _state.value = EditorState.PausedState })
    }

    /** Shows the back popup over [anchor]; confirm on show, reset on dismiss. */
    val transitionAnimator = TransitionAnimator()

    inner class TransitionAnimator {
        fun run(root: View, anchor: View, confirm: () -> Unit, reset: () -> Unit) {
            backDialogFactory.createPopup(anchor, View(root.context), confirm, reset).showAsDropDown(anchor)
        }
    }

    private fun notifyDraftSaving() {
        viewModelScope.launch { draftSavingNotifyCoroutine(this@EditorViewModel) }
    }
}
