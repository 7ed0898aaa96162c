/*
 * Base view model for a timeline editor that drives a pooled video player, collects timeline
 * thumbnails and keeps a list of lane-placed effects. attachPlayer wires the player to the
 * surface, the effects store and a listener whose callbacks feed the position, viewport, error and
 * playing LiveData; detachPlayer undoes this and must run before the player is reused. Seeks pass
 * through a one-slot channel and are throttled before reaching the player. Effect list changes go
 * through setEffectListInternal, which rearranges lanes via subclass hooks, stores the list
 * synchronously and posts it. Seeking is enabled only while the subclass reports no pending aspect
 * problem.
 */
package timeline

import android.content.Context
import android.graphics.Bitmap
import android.os.ParcelUuid
import android.util.Log
import android.util.Size
import android.view.SurfaceHolder

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.asLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.viewModelScope

import aspect.AspectInfo

import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.ve.thumbs.CollectorHandler
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread.ResultVideoThumbsMeta
import com.fenriro.sdk.ve.thumbs.ThumbRequestParams
import com.fenriro.sdk.ve.thumbs.ThumbCollectorCallback
import com.fenriro.sdk.ve.thumbs.ThumbHandler
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineVideoContainerView

import app.editor.AspectRatioOption
import app.editor.EffectsStore
import app.editor.AspectRatioProvider as ThumbAspectRatioProvider
import app.editor.ThumbCollectorRegistry

import effects.music.MusicTimelineItem

import app.media.gallery.DurationFormatter

import gl.GlViewport

import app.mask.video.RendererFactory

import app.media2.AspectRatioProvider
import app.media2.Vibrating

import app.timeline.TimelineEffect

import video2.PlaybackState
import video2.PlayerEvent
import video2.PlayerPool
import video2.ScaleMode
import video2.VideoPlayer

import app.render.MediaSizeResolver
import app.render.ResolutionProvider

import app.editor2.EditorApi

import app.ui.Event

import app.android.TimeUtils

import app.effects.BaseViewModel

import java.util.SortedSet

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

internal abstract class TimelineBaseViewModel<T : MusicTimelineItem>(
    private val context: Context,
    private val videoPlayerProvider: PlayerPool,
    private val maskRenderFactory: RendererFactory,
    protected val effectsRepository: EffectsStore,
    protected val sessionHelper: EditorApi,
    private val mediaSizeResolver: MediaSizeResolver,
    private val vibrationManager: Vibrating,
    val timelineDurationFormatter: DurationFormatter,
    private val mediaResolutionProvider: ResolutionProvider,
    private val playerScaleType: ScaleMode,
    private val aspectRatioProvider: AspectRatioProvider,
    private val thumbAspectProvider: ThumbAspectRatioProvider,
    private val thumbCollectorsCache: ThumbCollectorRegistry
) : BaseViewModel(), ThumbCollectorCallback {

    private var player: VideoPlayer? = null
    private var thumbsManager: CollectorHandler? = null

    /**
     * Duration from the thumbnail metadata in milliseconds, set by onMeta; stays 0 until metadata
     * arrives.
     */
    var durationMs: Long = 0L
        private set

    /**
     * Sum of the player's range lengths, written from the player callback and read by the position
     * observer and setPlaying.
     */
    @Volatile
    private var cachedDurationMs: Long = 0L

    /**
     * Last position forwarded to the player by the seek collector; -1 means none yet.
     */
    private var lastIndex = -1

    // The list as last set: the live data below is posted, so reading it back could miss a change made just before.
    @Volatile
    var effects: List<T> = emptyList()
        private set

    val positionLive = MutableLiveData<Int>()

    private val _metaLive = MutableLiveData<ResultVideoThumbsMeta?>()
    /**
     * Each read wraps the source in a new distinctUntilChanged LiveData, so an observer should
     * read this once and keep that instance.
     */
    val metaLive: LiveData<ResultVideoThumbsMeta?>
        get() = _metaLive.distinctUntilChanged()

    private val _viewportLive = MutableLiveData<GlViewport>()

    /** Viewport reported by the media player. */
    val viewportLive: LiveData<GlViewport>
        get() = _viewportLive

    private val thumbsListener = ThumbHandler(this)

    /**
     * Replay 1 hands late collectors the latest map; DROP_OLDEST means tryEmit never fails, it
     * just discards the older map.
     */
    private val _thumbsFlow = MutableSharedFlow<Map<ParcelUuid, List<Bitmap>>>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val thumbsFlow: SharedFlow<Map<ParcelUuid, List<Bitmap>>> = _thumbsFlow.asSharedFlow()

    private val _playingLive = MutableLiveData(false)

    /** Whether the preview is currently playing. */
    val playingLive: LiveData<Boolean>
        get() = _playingLive

    private val _effectsLive = MutableLiveData<List<T>>(emptyList())

    /** Current effects for the timeline, already arranged for display. */
    val effectsLive: LiveData<List<T>>
        get() = _effectsLive

    private val _selectedEffectLive = MutableLiveData<T?>(null)
    val selectedEffectLive: LiveData<T?>
        get() = _selectedEffectLive

    private val _eventLive = MutableLiveData<Event<AspectInfo>>()
    val events: LiveData<Event<AspectInfo>>
        get() = _eventLive
    protected val mutableEvents: MutableLiveData<Event<AspectInfo>>
        get() = _eventLive

    /**
     * Backs canSeekLive; updated by updateEnabledState.
     */
    private val canSeekState = MutableStateFlow(true)

    val canSeekLive: LiveData<Boolean>
        get() = canSeekState.asLiveData().distinctUntilChanged()

    /**
     * One-slot buffer; each seekTo sends from its own coroutine, so extra sends wait in those
     * coroutines instead of being dropped.
     */
    private val seekChannel = Channel<Int>(1)

    private val _playbackErrorLive = MutableLiveData<Event<PlayerEvent>>()

    /** Fired on any playback error reported by the player. */
    val playbackErrorLive: LiveData<Event<PlayerEvent>>
        get() = _playbackErrorLive

    /**
     * When the reported position reaches the player's summed duration but differs from the
     * metadata duration, it is clamped to durationMs. The clamped value comes back through this
     * observer, fails the second check and so does not loop.
     */
    private val positionObserver = Observer<Int?> { position ->
        val newPosition = position?.toLong() ?: 0L
        if (newPosition >= cachedDurationMs && newPosition != durationMs) {
            positionLive.postValue(durationMs.toInt())
        }
        updateEnabledState()
    }

    private val playerListener = object : VideoPlayer.VideoPlayerListener {
        override fun onDurationsChanged(ranges: List<LongRange>) {
            // Adds up the length of each range: ranges 0..4000 and 1000..3000 give 4000 + 2000 =
            // 6000.
            var value = 0L
            ranges.forEach {
                value += it.last - it.first
            }
            cachedDurationMs = value
        }

        override fun onViewportChanged(viewport: GlViewport) {
            _viewportLive.value = viewport
        }

        override fun onEvent(error: PlayerEvent) {
            Log.e(TAG, "Playback error: $error")
            _playbackErrorLive.value = Event(error)
        }

        override fun onStateChanged(state: PlaybackState) {
            // A finished playback flips playingLive back to false so the next play starts from the
            // guard in setPlaying.
            if (state == PlaybackState.FINISHED) {
                setPlaying(false)
            }
            updateEnabledState()
        }

        override fun onProgress(positionMs: Int) {
            positionLive.value = positionMs
        }
    }

    /**
     * The observer is registered forever, so onCleared must remove it.
     */
    init {
        positionLive.observeForever(positionObserver)
        viewModelScope.launch {
            seekChannel.consumeAsFlow()
                .flowOn(Dispatchers.Default)
                .collect { position ->
                    onStateChanged()

                    // TIMELINE_ROTATION_THRESHOLD is 1000 / 30 = 33 by integer division: with
                    // lastIndex 100, a seek to 120 is skipped and one to 140 is forwarded and
                    // becomes the new lastIndex.
                    if (abs(position - lastIndex) >= TIMELINE_ROTATION_THRESHOLD) {
                        player?.setRotation(position)
                        lastIndex = position
                        positionLive.value = position
                    }
                }
        }
    }

    /**
     * A ratio stored in the session settings overrides the provider's default.
     */
    private val aspectRatio: AspectRatio
        get() = sessionHelper.aspectSettings?.aspectRatio ?: aspectRatioProvider.provide()

    /**
     * Extra timeline lines above ([top]) and below ([bottom]) the current layout.
     */
    data class ExcessLines(val top: Int, private val bottom: Int) {
        // Only top is used by buildTimeline; total decides whether buildTimeline runs at all.
        val total: Int = top + bottom
    }

    /**
     * Extra lines the timeline needs for [effects]; none by default.
     */
    protected open fun computeExcessLines(
        effects: List<T>,
        addNewTimeline: Boolean
    ): ExcessLines {
        return ExcessLines(0, 0)
    }

    /**
     * Rearranges [effects] for a timeline that gained [topLines] lines at the top.
     */
    protected abstract fun buildTimeline(topLines: Int, effects: List<T>): List<T>

    /**
     * Also passed to the player pool in attachPlayer, so the player is acquired at the resolved
     * preview size.
     */
    val thumbSize: Size
        get() = mediaSizeResolver.resolveSize(mediaResolutionProvider.getPreviewResolution(), aspectRatio)

    protected val selectedEffect: T?
        get() = selectedEffectLive.value

    override fun onThumbs(data: Map<ParcelUuid, List<Bitmap?>>) {
        // Missing bitmaps are dropped, so a list may be shorter than requested.
        _thumbsFlow.tryEmit(data.mapValues { it.value.filterNotNull() })
    }

    override fun onMeta(meta: ResultVideoThumbsMeta) {
        // Converts the metadata total from microseconds to milliseconds before the value reaches
        // the position observer.
        durationMs = TimeUtils.usToMs(meta.totalDurationMicroSec)
        _metaLive.postValue(meta)
        onStateChanged()
    }

    protected fun vibrate(durationMs: Long) {
        vibrationManager.vibrate(durationMs)
    }

    protected fun republishPosition() {
        // Posting the same value makes observers redraw against the current effect list.
        positionLive.postValue(positionLive.value)
    }

    open fun onStateChanged() {
        updateEnabledState()
    }

    open fun attachPlayer(surfaceHolder: SurfaceHolder, videos: List<VideoRecordRange>) {
        // The player is stored before the readiness check, so detachPlayer still recycles a player
        // that failed to get ready.
        val newPlayer = videoPlayerProvider.acquire(thumbSize)
        player = newPlayer

        if (!newPlayer.isReady()) {
            // Returns before the listener and effects observer are attached, so no callbacks or
            // overlay updates arrive for this player.
            _playbackErrorLive.postValue(Event(PlayerEvent.EmptyEvent))
            return
        }

        // Audio follows shouldShowThumbs, which is false unless a subclass overrides it.
        newPlayer.setAudioEnabled(shouldShowThumbs())
        newPlayer.setScaleMode(playerScaleType)
        // The listener is set before the surface and ranges so that duration, viewport and
        // progress callbacks from those calls are received.
        newPlayer.setListener(playerListener)
        newPlayer.setSurface(surfaceHolder)
        newPlayer.setVolume(effectsRepository.getIntensity())
        newPlayer.setVideoRanges(videos, 0)
        newPlayer.setOverlays(effectsRepository.effects.getEffectList())
        // Must be paired with the removal in detachPlayer, otherwise store changes keep reaching a
        // recycled player.
        effectsRepository.addEffectsListener(effectsObserver)
        setMusicEffects(effectsRepository.getEffectItems().toList())
    }

    private val effectsObserver: (Effects) -> Unit = {
        player?.setOverlays(it.getEffectList())
    }

    fun detachSurface(surfaceHolder: SurfaceHolder) {
        player?.clearSurface(surfaceHolder)
    }

    open fun clearSelectedEffect() {
        _selectedEffectLive.value = null
    }

    override fun onCleared() {
        super.onCleared()
        releaseThumbs()
        positionLive.removeObserver(positionObserver)
    }

    /**
     * Aspect ratio of the timeline thumbnails as a plain float.
     */
    val aspectRatioValue: Float
        get() = when (val provided = thumbAspectProvider.provide()) {
            is AspectRatioOption.Fixed -> provided.aspectRatio.aspect.toFloat()
            else -> throw NoWhenBranchMatchedException()
        }

    open fun detachPlayer() {
        // The store listener is removed before recycling so no overlay update reaches the player
        // once it is back in the pool.
        effectsRepository.removeEffectsListener(effectsObserver)
        player?.let { videoPlayerProvider.recycle(it) }
        player = null
        clearSelectedEffect()
        releaseThumbs()
        effects = emptyList()
        _effectsLive.postValue(emptyList())
    }

    fun loadThumbnails(params: TimelineVideoContainerView.ThumbParams, videos: List<VideoRecordRange>) {
        // The thumbnail count is the per-screen count multiplied by the scale, for example 8 per
        // screen at scale 3 requests 24.
        val thumbsConfig = ThumbRequestParams.ThumbsConfig(
            params.imageHeight,
            params.imageWidth,
            params.numImagesPerScreen * params.scale,
            10_000L
        )

        val videoParams = videos.map {
            ThumbRequestParams.ThumbVideoRequestParams(
                it.mediaId,
                it.contentUri,
                it.playFromMs..it.playToMs,
                it.rotation
            )
        }

        val thumbRequestParam = ThumbRequestParams(thumbsConfig, videoParams)
        // Must come before the request, because thumbsManager is only assigned here; the collector
        // is looked up by thumbKey and may be reused.
        initThumbs()
        thumbsManager?.apply {
            requestParams(thumbRequestParam)
            collectAll()
        }
    }

    protected fun setEffectListInternal(items: List<T>, addNewTimeline: Boolean = false) {
        val lines = computeExcessLines(items, addNewTimeline)
        // Lanes are rebuilt only when extra lines are needed; otherwise the list is stored in the
        // order given.
        val arranged = if (lines.total > 0) buildTimeline(lines.top, items) else items
        // Assigned before posting so that synchronous readers in this class see the new list at
        // once.
        effects = arranged
        _effectsLive.postValue(arranged)
        onStateChanged()
        republishPosition()
    }

    open fun setMusicEffects(musicClips: List<TimelineEffect>) {
        player?.setEffects(musicClips)
    }

    fun setPlaying(playing: Boolean) {
        // Setting the same state again does nothing, so repeated pauses do not reach the player.
        if (playingLive.value == playing) return
        _playingLive.value = playing
        if (playing) {
            clearSelectedEffect()
            // Once the position has reached the summed duration, 0 is passed to setRotation, the
            // same call the seek collector uses for positions, before unmuting.
            if ((positionLive.value ?: 0) >= cachedDurationMs) {
                player?.setRotation(0)
            }
            player?.setMuted(false)
        } else {
            player?.pause()
        }
    }

    protected fun selectEffect(effect: T) {
        setPlaying(false)
        _selectedEffectLive.postValue(effect)
    }

    fun seekTo(position: Int, dragging: Boolean, stopDragging: Boolean) {
        // Playback runs only when not dragging; stopDragging is not read.
        setPlaying(!dragging)
        viewModelScope.launch {
            seekChannel.send(position)
        }
    }

    fun validateAspect(): Boolean {
        val currentAspect = currentAspect
        currentAspect?.let {
            _eventLive.postValue(Event(it))
        }
        // True means no aspect problem; otherwise the problem is posted as an event and false is
        // returned.
        return currentAspect == null
    }

    protected fun findNextEffectDistance(
        timelineIndex: Int,
        effectStartMs: Long,
        effectDurationMs: Long
    ): Long {
        // Returns the gap to the next effect on the same lane at or after effectStartMs, capped at
        // effectDurationMs. Start 1000, duration 5000 and a neighbour at 3000 give 2000; no
        // neighbour gives 5000; a neighbour starting exactly at 1000 gives 0. The selected effect
        // is excluded so it does not block itself.
        val currentId = selectedEffect?.uuid
        return effects
            .filter { it.uuid != currentId && it.timelineIndex == timelineIndex && it.startOnTimelineMs >= effectStartMs }
            .minByOrNull { it.startOnTimelineMs }
            ?.startOnTimelineMs
            ?.let { minOf(it - effectStartMs, effectDurationMs) }
            ?: effectDurationMs
    }

    private fun releaseThumbs() {
        thumbsManager?.reset()
    }

    open fun resetPlayback() {
        setPlaying(false)
        // The next seek is compared against -1, so, for example, a seek to 0 differs by only 1 and
        // is not forwarded.
        lastIndex = -1
    }

    private fun updateEnabledState() {
        canSeekState.value = currentAspect == null
    }

    protected open fun findNearestTimelineIndex(
        effects: List<T>,
        position: Long,
        duration: Long
    ): Int? {
        // Among free lanes, picks the one whose next effect after position starts latest; a lane
        // with none scores Long.MAX_VALUE and wins. Ties go to the lowest index because the set is
        // sorted and maxByOrNull keeps the first maximum. Returns null when no lane is free.
        return findOverlappingIndices(effects, position, duration)
            .map { index ->
                index to (effects
                    .filter { it.timelineIndex == index && it.startOnTimelineMs > position }
                    .minByOrNull { it.startOnTimelineMs }
                    ?.startOnTimelineMs
                    ?: Long.MAX_VALUE)
            }
            .maxByOrNull { it.second }
            ?.first
    }

    // Lanes below maxTimelineIndex that no effect occupies around [position].
    protected fun findOverlappingIndices(
        effects: List<T>,
        position: Long,
        duration: Long
    ): SortedSet<Int> {
        // An effect counts as occupied if position falls in its span extended backwards by
        // duration: an effect at 5000 lasting 1000 blocks positions 5000 - duration through 6000.
        val occupied = effects.filter {
            position <= it.startOnTimelineMs + it.effectDurationMs
                    && it.startOnTimelineMs - duration <= position
        }.map { it.timelineIndex }.toSet()
        return (0 until maxTimelineIndex).toSet().minus(occupied).toSortedSet()
    }

    open fun replaceEffect(item: T): Boolean {
        // If no uuid matches, the list is republished unchanged and false is returned.
        val list = effects.map { if (it.uuid == item.uuid) item else it }
        val found = effects.any { it.uuid == item.uuid }
        setEffectListInternal(list)
        val isSelected = selectedEffect?.uuid == item.uuid
        // The selection still holds the old instance, so it is replaced with the new item.
        if (isSelected) {
            applyEffectSelection(item)
        }
        republishPosition()
        return found
    }

    fun togglePlaying() {
        playingLive.value?.let {
            setPlaying(!it)
        }
    }

    fun onEffectClicked(effect: T?) {
        setPlaying(false)
        // Clicking the effect that is already selected (by equality) deselects it.
        if (effect == null || selectedEffect == effect) {
            clearSelectedEffect()
        } else {
            applyEffectSelection(effect)
        }
    }

    fun deleteEffect(effect: T) {
        val current = effects
        // The effect is always dropped from the list; its session files are deleted only when the
        // subclass allows it.
        if (canRemoveEffect(effect)) {
            removeEffectFromSession(effect)
        }
        setEffectListInternal(current.filter { it.uuid != effect.uuid })
    }

    protected open fun removeEffectFromSession(effect: T) {
        val id = effect.uuid.toString()
        // Deletes every session file whose name without extension equals the effect's uuid string.
        sessionHelper.deleteFilesMatching { file ->
            file.nameWithoutExtension == id
        }
    }

    open fun removeSelectedEffect() {
        val selected = selectedEffect ?: return
        deleteEffect(selected)
        clearSelectedEffect()
    }

    protected fun getVideoPlayer(): VideoPlayer? = player

    protected fun findEffectByUuid(uuid: ParcelUuid): T? =
        effects.firstOrNull { it.uuid == uuid }

    protected fun logError(throwable: Throwable, message: String) {
        Log.e(TAG, message, throwable)
    }

    protected abstract val thumbKey: String

    abstract val currentAspect: AspectInfo?

    abstract val maxTimelineIndex: Int

    abstract fun applyEffectSelection(effect: T)

    abstract fun canRemoveEffect(effect: T): Boolean

    protected open fun shouldShowThumbs(): Boolean = false

    private fun initThumbs() {
        // The finish listener posts null metadata, which observers of metaLive see as the end of a
        // collection.
        thumbsManager = thumbCollectorsCache.getOrCreateCollector(
            name = thumbKey,
            messageHandler = thumbsListener,
            finishListener = {
                _metaLive.postValue(null)
            }
        )
    }

    companion object {

        private const val TAG = "TimelineBaseViewModel"
        private const val TIMELINE_ROTATION_THRESHOLD = 1_000 / 30
    }
}
