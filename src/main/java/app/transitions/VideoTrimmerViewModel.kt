/*
 * Holds the state of a multi-clip editing screen: the ordered clips, the transitions between them,
 * the chosen aspect, the playback position and the current mode. Public calls such as setup,
 * initPlayer, onTimelineAction, onApply and onBackPressed switch modes through setMode. Each
 * committed edit writes a whole new VideoData into videoData, which combinedVideoData loads into
 * the pooled player, and saveDraft writes it to the session. Player progress arrives on a
 * main-looper handler that moves the position, the active clip, split availability, the looping
 * music track and the thumbnail windows asked of background collector threads. Export checks
 * duration and free space, then either reports success at once or first re-encodes high-resolution
 * clips on a TrimThread; setup must come before initPlayer, and release frees the threads and the
 * player.
 */
package app.transitions

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.ParcelUuid
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.SurfaceHolder
import androidx.core.net.toFile
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.media.MediaType
import com.fenriro.sdk.effects.ve.transitions.TransitionEffectProvider
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.veui.data.EditorAspectSettings
import com.fenriro.sdk.veui.data.aspect.AspectSettings
import com.fenriro.sdk.veui.ui.widget.TrimmerView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineVideoContainerView
import app.aspect.AspectSettingsProvider
import app.audio.decode.VideoExporter
import app.media2.MediaPickerContract
import app.media2.MediaRequestMode
import app.media2.ViewMode
import app.media2.Vibrating
import app.alert.AlertShower
import app.editor.AspectRatioProvider
import app.editor.EditorEffects
import app.editor.AspectRatioOption
import app.editor.ThumbCollectorRegistry
import com.fenriro.sdk.ve.thumbs.CollectorHandler
import com.fenriro.sdk.ve.thumbs.ThumbCollectorCallback
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread
import com.fenriro.sdk.ve.thumbs.ThumbHandler
import com.fenriro.sdk.ve.thumbs.ThumbRequestParams
import app.editor.TimelineTool
import app.editor.TrimmerParams
import app.editor2.EditorApi
import app.editor2.EditorConfig
import app.editor2.EditorError
import app.editor2.EditorIOException
import app.effects.BaseViewModel
import app.effects.PlaybackState
import effects.util.DurationHelper
import app.extensions.deleteInvalidFiles as deleteWhere
import app.media.MediaFileNameHelper
import app.media.MediaDurationReader
import app.media.gallery.AudioPlayer
import app.media.gallery.CheckableData
import app.media.gallery.DraftManager
import app.media.gallery.DurationFormatter
import app.media.gallery.VideoMetadataReader
import app.render.AppDispatchers
import app.render.HardwareClassProvider
import app.render.MediaSizeResolver
import app.render.PerformanceClass
import app.render.ResolutionProvider
import app.render.Resolutions
import app.ui.Event
import app.ui.UiRequestContract
import app.galdenor.session.AspectSettingsViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import transition.EmptyEffect
import transition.EmptyTransitionEffectProvider
import transition.TransitionData
import effect.timed.TimedEffect
import effect.timed.VisualTimedEffect
import video2.PlayerEvent
import video2.PlayerPool
import video2.VideoPlayer
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.jvm.internal.Ref

internal class VideoTrimmerViewModel(
    private val context: Context,
    private val editorConfig: EditorConfig,
    val confirmationDialogProvider: AlertShower,
    val timelineDurationFormatter: DurationFormatter,
    private val videoDecoderFactory: com.fenriro.sdk.ve.media.VideoPlayerFactory,
    private val editorSessionHelper: EditorApi,
    private val draftManager: DraftManager,
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: ResolutionProvider,
    private val mediaContentProvider: UiRequestContract<List<Uri>, Fragment>,
    private val audioPlayer: AudioPlayer,
    private val aspectsProvider: AspectSettingsProvider,
    private val hardwareClassProvider: HardwareClassProvider,
    private val vibrationManager: Vibrating,
    private val sessionProvider: AspectSettingsViewModel,
    private val videoPlayerProvider: PlayerPool,
    private val audioDurationExtractor: MediaDurationReader,
    private val videoDurationExtractor: MediaDurationReader,
    private val singleVideoMode: Boolean,
    private val thumbAspectProvider: AspectRatioProvider,
    private val thumbCollectorsCache: ThumbCollectorRegistry,
    private val trimmerActionsProvider: ActionProvider,
    private val editorEffects: EditorEffects
) : BaseViewModel() {

    companion object {
        private const val TAG = "VideoTrimmerViewModel"
    }

    /**
     * Published through restrictedActions when a delete would leave no clip, or when a split would
     * leave a part shorter than minTotalVideoDurationMs.
     */
    enum class RestrictedAction {
        DELETE,
        SPLIT,
    }

    /**
     * setMode runs each mode's entry steps, and onApply and onBackPressed branch on it; Preview is
     * the only mode in which onApply exports and onBackPressed returns false.
     */
    sealed class Mode {
        object Aspects : Mode()
        data class Thumbs(val selectedRange: VideoRecordRange) : Mode()
        /**
         * offsetMs is the position inside the selected clip to return to when leaving the trimmer;
         * aspectVisibility is always replaced by setMode with whether more than one aspect exists.
         */
        data class Preview(val offsetMs: Long = 0L, val aspectVisibility: Boolean = false) : Mode()
        data class Trimmer(val recordToTrim: VideoRecordRange) : Mode()
        data class Transitions(val selectedTransition: TransitionData) : Mode()
    }

    /**
     * posToSeek goes to the player together with the ranges in applyVideoData; callers pass -1
     * when they have no position to seek to.
     */
    data class VideoData(
        val ranges: List<VideoRecordRange>,
        val transitions: List<TransitionData>,
        val posToSeek: Long = -1L
    )

    /**
     * export publishes Ready, then startExport or TrimThread publishes Success or Failure; Failure
     * also comes from cancelExport(true), a total duration out of bounds, or too little space.
     */
    sealed class ExportResult2 {
        object Ready : ExportResult2()
        data class Success(
            val videoRecordRanges: List<VideoRecordRange>,
            val trackData: TrackData?
        ) : ExportResult2()

        data class Failure(val reason: Exception? = null) : ExportResult2()
    }

    data class DurationLimits(
        val maxVideoDurationMs: Long,
        val screenDurationMs: Long,
        val minVideoDurationMs: Long
    )

    /**
     * durationList holds each clip's playback length; changedVideoDurationMs is the trimmed length
     * in trimmer mode and -1 otherwise.
     */
    data class DurationResult(
        val durationList: List<Long>,
        val changedVideoDurationMs: Long,
    )

    private val thumbsResult = MutableLiveData<Event<ThumbCollectorThread.ResultVideoThumbsMeta>>()
    private val trimResult = MutableLiveData<Event<TrimmerParams>>()
    /**
     * The committed clips and transitions; every edit replaces the whole VideoData, and
     * videoRanges and currentTransitions read from it.
     */
    private val videoData = MutableLiveData(
        VideoData(emptyList(), emptyList(), 0L)
    )
    private val transitionData = MutableLiveData<VideoData>()
    private val editedVideoData = MutableLiveData<VideoData>()
    /**
     * All three sources load their ranges into the player through applyVideoData, but only
     * videoData sets this value. Observers therefore see committed data only, while the two-clip
     * transition preview (transitionData) and the reorder copy (editedVideoData) reach the player
     * alone.
     */
    val combinedVideoData = MediatorLiveData<VideoData>().apply {
        addSource(videoData) {
            applyVideoData(it)
            value = it
        }
        addSource(transitionData) { applyVideoData(it) }
        addSource(editedVideoData) { applyVideoData(it) }
    }
    /**
     * Null means no clip is selected; actionItems then rebuilds every tool as disabled.
     */
    private val selectedRange = MutableLiveData<VideoRecordRange?>(null)

    val playbackPositionMs = MutableLiveData<Long>()
    private val mode = MutableLiveData<Mode>(Mode.Preview())
    private val durationResult = MutableLiveData<DurationResult>()
    private val playbackStatus =
        MutableLiveData(PlaybackState.PAUSED)
    private val playerError = MutableLiveData<Event<PlayerEvent>>()
    private val restrictedAction = MutableLiveData<Event<RestrictedAction>>()
    private val exportResult = MutableLiveData<Event<ExportResult2>>()
    private val selectedRotation = MutableLiveData<Rotation?>()
    private val aspectItems = MutableLiveData(buildInitialAspectItems())
    /**
     * Rebuilt from each reorder copy, with only the item at selectedIndex checked: selectedIndex 2
     * over four clips checks the third.
     */
    val rangeItems = MediatorLiveData<List<CheckableData<VideoRecordRange>>>().apply {
        addSource(editedVideoData) { data ->
            value = data.ranges.mapIndexed { index, range -> CheckableData(range, index == selectedIndex) }
        }
    }
    private val splitAvailable = MutableLiveData(true)
    /**
     * Here the checked flag means enabled. Clearing the selection disables every tool, and each
     * later splitAvailable value recomputes the tools through withAvailability;
     * distinctUntilChanged drops a repeated null.
     */
    val actionItems = MediatorLiveData<List<CheckableData<TimelineTool>>>().apply {
        addSource(selectedRange.distinctUntilChanged()) { range ->
            if (range == null) {
                value = buildActionItems(false)
            }
        }
        addSource(splitAvailable) { isSplitAvailable ->
            value = value?.withAvailability(isSplitAvailable)
        }
    }
    private val transitionItems = MutableLiveData(buildInitialTransitionItems())
    /**
     * With replay 1 and DROP_OLDEST, tryEmit from the collector callbacks always succeeds, and a
     * new collector gets the latest thumbnails at once.
     */
    private val thumbsByRange = MutableSharedFlow<Map<ParcelUuid, List<Bitmap>>>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    private val trimThumbs = MutableSharedFlow<List<Bitmap>>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val durationLimits = DurationLimits(
        editorConfig.maxTotalVideoDurationMs,
        editorConfig.trimmerTimelineOneScreenDurationMs,
        editorConfig.minTotalVideoDurationMs,
    )

    // The range being trimmed; trim results are written back into it
    var activeVideoRecordRange: VideoRecordRange? = null
        private set

    /**
     * Counts the committed clips against maxMediaSources: a limit of 10 with 10 clips gives false.
     */
    val canAddRange: LiveData<Boolean> = combinedVideoData.map { it.ranges.size < editorConfig.maxMediaSources }

    /**
     * Taken from videoPlayerProvider in initPlayer and handed back in release; every call on it is
     * null-safe, so edits made before initPlayer change state only.
     */
    private var player: VideoPlayer? = null
    /**
     * Copies taken in setup, which hasChanges compares with the current clips.
     */
    private var initialRanges: List<VideoRecordRange> = emptyList()
    private var timelineThumbsSession: CollectorHandler? = null
    /**
     * Set with the timeline thumbnail config; thumbWindows divides the per-screen count by it.
     */
    private var timelineScale: Double = 1.0
    private var timelineThumbsConfig: ThumbRequestParams.ThumbsConfig? = null
    private var trimThumbsSession: CollectorHandler? = null
    private var trimThumbsConfig: ThumbRequestParams.ThumbsConfig? = null

    private val timelineThumbListener = object : ThumbCollectorCallback {
        override fun onThumbs(data: Map<ParcelUuid, List<Bitmap?>>) {
            // Missing bitmaps are dropped from each range's list before emitting.
            thumbsByRange.tryEmit(data.mapValues { it.value.filterNotNull() })
        }

        override fun onMeta(result: ThumbCollectorThread.ResultVideoThumbsMeta) {
            thumbsResult.value = Event(result)
            // Setting the same value again still notifies observers, so views redraw at the
            // current position once the thumbnail layout is known.
            playbackPositionMs.value = playbackPositionMs.value
        }
    }

    private val trimThumbListener = object : ThumbCollectorCallback {
        override fun onThumbs(data: Map<ParcelUuid, List<Bitmap?>>) {
            // Only the first entry's bitmaps are emitted, nulls removed; no entry at all gives an
            // empty list.
            trimThumbs.tryEmit(data.entries.firstOrNull()?.value.orEmpty().filterNotNull())
        }

        override fun onMeta(result: ThumbCollectorThread.ResultVideoThumbsMeta) {
            // The trim window starts at editingRange playFromMs and spans at most maxVideoDurationMs. For
            // example, playFromMs 2000 and playToMs 90000 with a 60000 limit give Range(2000, 62000). The
            // window is applied to the editing range before the result is published.
            val selectedWindow = editingRange?.let { range ->
                Range(range.getPlayFromMs(), min(range.getPlayToMs(), range.getPlayFromMs() + durationLimits.maxVideoDurationMs))
            } ?: Range(0L, durationLimits.maxVideoDurationMs)
            updateTrimRangeFromView(selectedWindow)
            // The shortest trim (the shortest clip the trimmer takes) is converted to microseconds
            // here, while maxTrimDurationMs() stays in milliseconds.
            trimResult.value = Event(
                TrimmerParams(
                    result.totalDurationMicroSec,
                    TimeUnit.MILLISECONDS.toMicros(editorConfig.trimmerMinSourceVideoDurationMs),
                    result.totalThumbsCount,
                    maxTrimDurationMs(),
                    selectedWindow,
                    result.durationScreenScaleMicroSec,
                    activeVideoRecordRange?.contentUri ?: Uri.EMPTY,
                    result.videoRangesThumbsMeta.first().lastThumbRemainderPart
                )
            )
        }
    }

    private var exportThread: TrimThread? = null
    /**
     * Kept in step with the player's ranges by applyVideoData; updateActiveRangeIndex asks it
     * which clip a position falls in.
     */
    private val durationHelper = DurationHelper()
    /**
     * Working copy that applyTrimRange changes while the trimmer is open; applyTrim copies its
     * bounds and rotation into activeVideoRecordRange. restoreTimelinePlayback clears both.
     */
    private var editingRange: VideoRecordRange? = null
    /**
     * Index of the clip under the playhead, taken from durationHelper on each tick; swapRanges and
     * selectRangeItem also set it directly.
     */
    private var selectedIndex: Int = 0
    /**
     * Position inside the clip when the trimmer opened: timeline 7000 with 3000 of clips before it
     * gives 4000. Back from the trimmer returns there.
     */
    private var lastPositionMs = 0L
    /**
     * Recorded by setMode on every switch; cancelTransitions seeks back to it.
     */
    private var positionBeforeModeMs = 0L
    /**
     * Width of the visible timeline, used by updateSplitAvailability to judge whether the selected
     * clip is on screen.
     */
    private var visibleWindowMs = editorConfig.trimmerTimelineOneScreenDurationMs

    /**
     * Player positions are handled on the main looper so LiveData values can be set directly. In
     * trimmer mode the player holds only editingRange, so its position is shifted by
     * editingRange playFromMs. updateSplitAvailability and updateActiveRangeIndex still get the unshifted
     * value.
     */
    private val playbackHandler = Handler(Looper.getMainLooper()) { message ->
        val time = message.arg1.toLong()
        val positionMs = if (isTrimmerMode()) {
            (editingRange?.getPlayFromMs()?.toInt() ?: 0) + time
        } else time
        if (isPreviewMode()) {
            updateSplitAvailability(time)
        }
        updateActiveRangeIndex(time)
        // Must run before playbackPositionMs is set, because it detects a rewind by comparing with
        // the previous value.
        syncAudioPlayback(positionMs)
        playbackPositionMs.value = positionMs
        if (isTrimmerMode()) updateTrimThumbs(positionMs) else updateTimelineThumbs(positionMs)
        // Returning true marks the message as handled.
        true
    }

    private val playerListener = object : VideoPlayer.VideoPlayerListener {
        override fun onEvent(error: PlayerEvent) {
            Log.e(TAG, "Playback error: $error")
            playerError.postValue(Event(error))
        }

        override fun onProgress(positionMs: Int) {
            // Clearing the queue first keeps only the newest position, so a burst of progress
            // callbacks yields one update.
            playbackHandler.removeCallbacksAndMessages(null)
            playbackHandler.sendMessage(Message.obtain(playbackHandler, 0, positionMs, 0))
        }
    }

    private var trackData: TrackData? = null
    /**
     * -1 until setupAudioTrack reads the track length.
     */
    private var audioDurationMs = -1L
    private var sessionJob: Job? = null

    /**
     * On any aspect list change, the checked aspect's ratio and the preview resolution give the
     * player's output size; with nothing checked the player is left as is.
     */
    private val aspectObserver = Observer<List<CheckableData<AspectSettings>>> { items ->
        items.firstOrNull { it.checked }?.data?.let { aspect ->
            val size = mediaSizeResolver.resolveSize(
                mediaResolutionProvider.getPreviewResolution(),
                aspect.aspectRatio
            )
            player?.setOutputSize(size)
        }
    }

    /**
     * Transition edited in transitions mode; selectTransitionEffect swaps its provider and
     * applyTransition commits it.
     */
    private var pendingTransition: TransitionData? = null
    /**
     * Makes setup run only once.
     */
    private var initialized = false
    /**
     * Read once, on first use, and kept for the life of this object.
     */
    private val isDraftMode by lazy(LazyThreadSafetyMode.NONE) {
        sessionProvider.state.enabledFlow.value
    }

    init {
        // Registered without a lifecycle, so onCleared must remove it. Every tool starts enabled
        // until a selection change says otherwise.
        aspectItems.observeForever(aspectObserver)
        actionItems.value = buildActionItems(true)
    }

    private val videoRanges get() = videoData.value?.ranges.orEmpty()
    private val currentTransitions get() = videoData.value?.transitions.orEmpty()

    internal val playbackState: LiveData<PlaybackState> get() = playbackStatus
    val playerErrors: LiveData<Event<PlayerEvent>> get() = playerError
    val exportResults: LiveData<Event<ExportResult2>> get() = exportResult
    val rotation: LiveData<Rotation?> get() = selectedRotation
    val trimThumbsFlow: SharedFlow<List<Bitmap>> get() = trimThumbs.asSharedFlow()
    val currentMode: LiveData<Mode> get() = mode
    val selectedRangeData: LiveData<VideoRecordRange?> get() = selectedRange
    val timelineThumbsFlow: SharedFlow<Map<ParcelUuid, List<Bitmap>>> get() = thumbsByRange.asSharedFlow()
    val timelineThumbsResult: LiveData<Event<ThumbCollectorThread.ResultVideoThumbsMeta>> get() = thumbsResult
    val trimResults: LiveData<Event<TrimmerParams>> get() = trimResult
    val restrictedActions: LiveData<Event<RestrictedAction>> get() = restrictedAction
    val aspects: LiveData<List<CheckableData<AspectSettings>>> get() = aspectItems
    val transitionEffects: LiveData<List<CheckableData<TransitionEffectProvider<com.fenriro.sdk.core.effects.EffectInfo2>>>>
        get() = transitionItems
    val durations: LiveData<DurationResult> get() = durationResult

    /**
     * Aspects are matched by class, and the matching one is replaced by the session's current
     * instance, so its settings carry over. A list of one aspect is always checked.
     */
    private fun buildInitialAspectItems(): List<CheckableData<AspectSettings>> {
        sessionProvider.refresh()
        val allAspects = aspectsProvider.provide().allAspects
        return allAspects.map { aspect ->
            val isChecked = aspect::class == currentAspect()::class || allAspects.size == 1
            CheckableData(if (isChecked) currentAspect() else aspect, isChecked)
        }
    }

    /**
     * Sums playback duration of ranges before the one whose mediaId matches; playback duration values 3000, 5000, 2000 give 8000
     * for the third. With no match, every range is summed.
     */
    private fun sumDurationBefore(rangeList: List<VideoRecordRange>, rangeId: ParcelUuid): Long {
        return rangeList.takeWhile { it.mediaId != rangeId }.sumOf { it.getPlaybackDuration() }
    }

    /**
     * A 33 ms tolerance on each side: a minimum of 3000 and a maximum of 60000 accept totals from
     * 2967 to 60033.
     */
    private fun isDurationInBounds(durationMs: Long): Boolean {
        val tolerance = 33L
        val minDuration = durationLimits.minVideoDurationMs - tolerance
        val maxDuration = durationLimits.maxVideoDurationMs + tolerance
        return durationMs in minDuration..maxDuration
    }

    /**
     * The empty provider comes first and starts as the only checked item.
     */
    private fun buildInitialTransitionItems(): List<CheckableData<TransitionEffectProvider<com.fenriro.sdk.core.effects.EffectInfo2>>> {
        return mutableListOf<TransitionEffectProvider<com.fenriro.sdk.core.effects.EffectInfo2>>().apply {
            add(EmptyTransitionEffectProvider())
            addAll(editorEffects.transitions)
        }.map { provider ->
            CheckableData(provider, provider is EmptyTransitionEffectProvider)
        }
    }

    /**
     * Music plays only while playback is not paused and the active clip is a camera clip; in any
     * other case a playing track is paused.
     */
    private fun syncAudioPlayback(positionMs: Long) {
        val isRewound = positionMs < (playbackPositionMs.value ?: 0L)
        if (playbackStatus.value != PlaybackState.PAUSED && isCameraRangeActive()) {
            val audioPositionMs = audioPositionFor(positionMs)
            // A rewind in the trimmer, or with a single clip, restarts the track at the mapped
            // position; otherwise the track is only started when stopped, so it is not restarted
            // on every tick.
            if (isTrimmerMode() && isRewound) {
                audioPlayer.playFrom(true, audioPositionMs)
            } else if (videoRanges.size == 1 && isRewound) {
                audioPlayer.playFrom(true, audioPositionMs)
            } else if (!audioPlayer.isPlaying) {
                audioPlayer.playFrom(true, audioPositionMs)
            }
        } else if (audioPlayer.isPlaying) {
            audioPlayer.pause()
        }
    }

    /**
     * Re-selects the session's saved aspect, dropping a choice not yet applied.
     */
    private fun resetAspect() {
        selectAspect(currentAspect())
    }

    private fun playerSize(): Size {
        return mediaSizeResolver.resolveSize(mediaResolutionProvider.getPreviewResolution(), currentAspect().aspectRatio)
    }

    /**
     * Leaves reorder mode without applying. The selection falls back to the checked item, and
     * re-setting the committed VideoData reloads the player in the committed order, seeking to
     * that clip's start, or passing -1 when nothing is selected.
     */
    private fun discardRangeSelection() {
        selectedRange.value = rangeItems.value.orEmpty().firstOrNull { it.checked }?.data
        val ranges = videoData.value?.ranges.orEmpty()
        val transitions = videoData.value?.transitions.orEmpty()
        val posToSeek = selectedRange.value?.let { timelinePositionOf(it, 0L) } ?: -1L
        videoData.value = VideoData(ranges, transitions, posToSeek)
    }

    /**
     * Re-setting videoData replaces the two-clip preview in the player with all clips, at the
     * position held before the mode opened.
     */
    private fun cancelTransitions() {
        val data = videoData.value ?: return
        videoData.value = data.copy(posToSeek = positionBeforeModeMs)
    }

    /**
     * Rebuilds transitions for saved clips: the name at each pair's index in aspectNamesFlow picks
     * the provider whose effect class simple name matches, or the empty provider. A pair is
     * available only when both clips play longer than 500 ms. Three clips give two transitions;
     * one clip gives none.
     */
    private fun restoreTransitions(ranges: List<VideoRecordRange>): List<TransitionData> {
        if (!editorConfig.supportsTransitions) return emptyList()
        val names = sessionProvider.state.aspectNamesFlow.value
        return ranges
            .windowed(2)
            .mapIndexed { index, (left, right) ->
                val name = names.getOrNull(index) ?: ""
                val provider = editorEffects.transitions.firstOrNull {
                    it.provide().javaClass.simpleName == name
                } ?: EmptyTransitionEffectProvider()
                TransitionData(
                    left.mediaId,
                    right.mediaId,
                    left.getPlaybackDuration() > 500L && right.getPlaybackDuration() > 500L,
                    provider
                )
            }
    }

    private fun currentAspect(): AspectSettings = sessionProvider.state.aspectSettingsFlow.value

    /**
     * Seeks one past the summed playback duration of items before the checked one. With nothing checked, every
     * item is summed.
     */
    private fun seekToSelectedRangeStart() {
        val offsetMs = rangeItems.value.orEmpty()
            .takeWhile { !it.checked }
            .sumOf { it.data.getPlaybackDuration() }
        // Clips of 3000 and 5000 before the checked one give 8001.
        player?.setRotation(offsetMs.toInt() + 1)
    }

    private fun seekToRange(range: VideoRecordRange, offsetMs: Long = 0L) {
        seekTo(timelinePositionOf(range, offsetMs), false)
    }

    /**
     * The first clip starts at 0 and each later one at one past the sum before it: clips of 3000
     * and 5000 put the second at 3001. offsetMs is added after.
     */
    private fun timelinePositionOf(range: VideoRecordRange, offsetMs: Long): Long {
        val durationBefore = sumDurationBefore(videoRanges, range.mediaId)
        return (if (durationBefore != 0L) 1L + durationBefore else 0L) + offsetMs
    }

    // Visible thumbnail window per range around the given position
    private fun thumbWindows(
        positionMs: Long,
        config: ThumbRequestParams.ThumbsConfig,
        ranges: List<VideoRecordRange>,
        isForSingleTrimmer: Boolean
    ): List<LongRange> {
        // Timeline thumbnails are scaled by the zoom; the trimmer's are not.
        val scale = if (!isForSingleTrimmer) 1.0 / timelineScale else 1.0
        // For example, config.numPerScreen 20000 with timelineScale 2 gives 10000. That is raised to the
        // 60000 floor, and times 1.5 gives 90000 ms on each side of the position.
        val halfWindowMs = (ceil(config.numPerScreen * scale).toLong().coerceAtLeast(60000L) * 1.5F).roundToLong()
        val fromMs = positionMs - halfWindowMs
        val toMs = positionMs + halfWindowMs
        var startMs = 0L
        return ranges.map { range ->
            val endMs = if (isForSingleTrimmer) range.getSourceDurationMs() else range.getPlaybackDuration() + startMs
            val window = if (endMs >= fromMs && startMs <= toMs) {
                val windowStartMs = fromMs.coerceAtLeast(startMs) - startMs
                val windowEndMs = toMs.coerceAtMost(endMs) - startMs
                // Timeline windows are moved into source time by playFromMs; trimmer windows are
                // already in source time.
                val rangeOffsetMs = if (isForSingleTrimmer) 0L else range.getPlayFromMs()
                LongRange(windowStartMs + rangeOffsetMs, windowEndMs + rangeOffsetMs)
            } else {
                LongRange.EMPTY
            }
            startMs += range.getPlaybackDuration()
            window
        }
    }

    private fun launchUnusedFilesCleanup() {
        viewModelScope.launch(AppDispatchers.getIoDispatcher()) {
            deleteUnusedFiles()
        }
    }

    /**
     * Each save cancels the previous job and waits for it to end before writing, so two writes
     * never overlap and the newest state is written last.
     */
    private fun saveDraft() {
        val previousJob = sessionJob
        sessionJob = viewModelScope.launch(AppDispatchers.getIoDispatcher()) {
            previousJob?.cancelAndJoin()
            serializeVideoRanges()
            serializeTransitionsAsEffects()
        }
    }

    /**
     * New clips go right after the clip at selectedIndex: [A 3000, B 5000, C] with selectedIndex 1
     * and [X, Y] gives [A, B, X, Y, C] and seeks to 8001. An empty list seeks to -1.
     */
    private fun insertRanges(newRanges: List<VideoRecordRange>) {
        val ranges = videoRanges.toMutableList().apply {
            addAll(selectedIndex + 1, newRanges)
        }.toList()
        val posToSeek = newRanges.firstOrNull()?.let { sumDurationBefore(ranges, it.mediaId) + 1L } ?: -1L
        videoData.value = VideoData(ranges, buildTransitions(ranges), posToSeek)
        selectedRange.value = newRanges.firstOrNull()
        updateDurations()
        saveDraft()
        applySelectedAspect()
    }

    /**
     * Records the position first so cancelTransitions can return to it, then runs the new mode's
     * entry steps and publishes it. Durations come last because updateDurations branches on the
     * new mode.
     */
    private fun setMode(newMode: Mode) {
        positionBeforeModeMs = playbackPositionMs.value ?: 0L
        val modeToSet = when (newMode) {
            is Mode.Trimmer -> {
                // startTrimming must come first, since prepareTrimmerPlayback looks up
                // activeVideoRecordRange.
                startTrimming(newMode.recordToTrim)
                prepareTrimmerPlayback()
                newMode
            }
            is Mode.Preview -> {
                // Only leaving the trimmer reloads the full timeline and drops the trimmer
                // thumbnails.
                if (isTrimmerMode()) {
                    releaseTrimThumbs()
                    restoreTimelinePlayback(newMode.offsetMs)
                }
                pause()
                newMode.copy(aspectVisibility = hasMultipleAspects())
            }
            Mode.Aspects -> {
                pause()
                newMode
            }
            is Mode.Thumbs -> {
                // Reorder mode works on a copy, so committed data stays as it is until
                // applyRangesEdit.
                openEditedCopy()
                seekToRange(newMode.selectedRange)
                pause()
                newMode
            }
            is Mode.Transitions -> {
                pendingTransition = newMode.selectedTransition
                transitionItems.value = transitionItemsWith(newMode.selectedTransition.effectProvider)
                previewTransition()
                // The empty effect has nothing to preview, so playback pauses.
                if (newMode.selectedTransition.effectProvider.clazz != EmptyEffect::class.java) {
                    play()
                } else {
                    pause()
                }
                newMode
            }
        }
        mode.value = modeToSet
        updateDurations()
    }

    /**
     * Commits the reordered copy. Transitions are rebuilt by left clip id, so an effect follows
     * its left clip into the new order.
     */
    private fun applyRangesEdit() {
        selectedRange.value = rangeItems.value.orEmpty().firstOrNull { it.checked }?.data
        if (selectedRange.value != null) {
            seekToSelectedRangeStart()
        }
        editedVideoData.value?.ranges?.let { ranges ->
            videoData.value = VideoData(ranges, buildTransitions(ranges))
            saveDraft()
            applySelectedAspect()
            refreshTimelineThumbs()
        }
    }

    private fun saveSelectedAspect() {
        // Needs a checked aspect; first throws NoSuchElementException otherwise.
        sessionProvider.setAspectSettings(aspectItems.value.orEmpty().first { it.checked }.data)
    }

    /**
     * Only the transition sharing the pending leftRangeId changes. The seek lands 500 ms before
     * the end of the left range: playback duration values 3000 and 4000 with the transition after the first give
     * 2500.
     */
    private fun applyTransition() {
        val transition = pendingTransition ?: return
        val ranges = videoRanges
        val transitions = currentTransitions.map {
            if (it.leftRangeId == transition.leftRangeId) {
                it.copy(effectProvider = transition.effectProvider)
            } else {
                it
            }
        }
        val index = ranges.indexOfFirst { it.mediaId == transition.leftRangeId } + 1
        val durationMs = ranges.take(index).sumOf { it.getPlaybackDuration() }
        videoData.value = VideoData(ranges, transitions, durationMs - 500L)
        saveDraft()
    }

    /**
     * Passes editingRange's playFromMs, playToMs and rotation into the saved copy through setPlayFromMs, setPlayToMs and setRotation,
     * then puts that copy into the list.
     */
    private fun applyTrim() {
        val newRange = checkNotNull(editingRange) { "New trim range must exist!" }
        val range = checkNotNull(activeVideoRecordRange) { "VideoRecordRage to save must exist!" }
        range.setPlayFromMs(newRange.getPlayFromMs())
        range.setPlayToMs(newRange.getPlayToMs())
        range.setRotation(newRange.getRotation())
        val index = videoRanges.indexOfFirst { it.mediaId == range.mediaId }
        // A clip no longer in the list is not re-added, but the draft is still saved and the mode
        // still returns to preview.
        if (index > -1) {
            replaceRange(index, range)
        }
        saveDraft()
        setMode(Mode.Preview())
    }

    /**
     * Entering the first clip from another one re-seeks the music to the mapped position, as when
     * playback loops back from the last clip.
     */
    private fun updateActiveRangeIndex(positionMs: Long) {
        val previousIndex = selectedIndex
        val index = durationHelper.getTimeBundle(positionMs.toInt()).window
        selectedIndex = index
        if (previousIndex != index && index == 0) {
            audioPlayer.seekTo(audioPositionFor(positionMs))
        }
    }

    /**
     * Maps a player position to a position in the music track. In preview, non-camera ranges
     * before the current one are subtracted; for example, a 4000 ms gallery range then a camera
     * range at player 6000 gives 2000. In trimmer mode, camera ranges before the current one are
     * added and editingRange playFromMs is subtracted.
     */
    private fun audioPositionFor(
        currentPlayerPositionMs: Long,
        currentVideoRecordRange: VideoRecordRange? = activeRange()
    ): Long {
        val offsetMs = if (currentVideoRecordRange != null) {
            val durationMs = videoRanges
                .takeWhile { it.mediaId != currentVideoRecordRange.mediaId }
                .filter { range ->
                    if (isTrimmerMode()) range.getType() == ViewMode.CAMERA else range.getType() != ViewMode.CAMERA
                }
                .sumOf { it.getPlaybackDuration() }
            if (isTrimmerMode()) {
                durationMs - (editingRange?.getPlayFromMs()?.toInt() ?: 0)
            } else {
                -durationMs
            }
        } else {
            0L
        }
        val positionMs = offsetMs + currentPlayerPositionMs
        // Positions past the track length wrap, matching the looping set in setupAudioTrack: a
        // 10000 ms track at 23000 gives 3000.
        return if (positionMs / audioDurationMs >= 1L) abs(positionMs % audioDurationMs) else positionMs
    }

    private fun isCameraRangeActive(): Boolean = activeRange()?.getType() == ViewMode.CAMERA

    private fun hasEnoughSpace(): Boolean {
        // The total playback duration of all clips is what the space check gets.
        return editorSessionHelper.hasEnoughSpace(videoRanges.sumOf { it.getPlaybackDuration() })
    }

    private fun hasMultipleAspects() = (aspectItems.value?.size ?: 0) > 1

    private fun maxTrimDurationMs(): Long {
        // The shorter of the clip's source and the maximum limit: source 90000 with a 60000 limit
        // gives 60000. Without an active clip it is 0.
        return activeVideoRecordRange?.let { min(it.getSourceDurationMs(), durationLimits.maxVideoDurationMs) } ?: 0L
    }

    private fun isAspectsMode() = mode.value is Mode.Aspects

    // High resolution ranges are re-encoded before export on weak devices
    private fun shouldTrimBeforeExport(): Boolean {
        // Classes below PERF_C3_MEDIUM in PerformanceClass order count as low performance.
        val isLowPerformance = hardwareClassProvider.getHardwareClass() < PerformanceClass.PERF_C3_MEDIUM
        return isLowPerformance && videoRanges.any { it.isHighResolution() }
    }

    /**
     * Each pair keeps the provider of the old transition with the same left clip id; new pairs get
     * the empty provider, and availability is recomputed. After splitting A into A1 and A2 before
     * B, A1 has a fresh id, so A1-A2 is empty, while A2 keeps A's id and so keeps the old A-B
     * effect.
     */
    private fun buildTransitions(
        ranges: List<VideoRecordRange>
    ): List<TransitionData> {
        if (!editorConfig.supportsTransitions) return emptyList()
        val transitions = currentTransitions
        return ranges
            .windowed(2)
            .map { (left, right) ->
                val current = transitions.firstOrNull {
                    it.leftRangeId == left.mediaId
                }
                TransitionData(
                    left.mediaId,
                    right.mediaId,
                    left.getPlaybackDuration() > 500L && right.getPlaybackDuration() > 500L,
                    current?.effectProvider ?: EmptyTransitionEffectProvider()
                )
            }
    }

    /**
     * If the selected clip overlaps the visible window around the position, split is allowed only
     * when the position is inside it; otherwise the selection is cleared. With a 10000 window at
     * position 20000 (15000 to 25000), a clip from 3000 to 8000 is deselected, and one from 12000
     * to 30000 allows a split.
     */
    private fun updateSplitAvailability(positionMs: Long) {
        val range = selectedRange.value ?: return
        val startMs = sumDurationBefore(videoRanges, range.mediaId)
        val endMs = range.getPlaybackDuration() + startMs
        if (startMs <= visibleWindowMs / 2 + positionMs && endMs >= positionMs - visibleWindowMs / 2) {
            splitAvailable.value = positionMs in startMs..endMs
        } else {
            selectedRange.value = null
        }
    }

    /**
     * Compares the pixel count with the square of Resolutions.Resolution.FHD size; metadata that
     * cannot be read counts as 0 by 0, so not high resolution.
     */
    private fun VideoRecordRange.isHighResolution(): Boolean {
        val (width, height) = VideoMetadataReader.open(context, contentUri)?.use {
            it.videoWidth to it.videoHeight
        } ?: (0 to 0)
        val resolution = Resolutions.Resolution.FHD
        return width * height > resolution.size * resolution.size
    }

    private fun isPlaybackActive() = playbackStatus.value == PlaybackState.PLAYING

    /**
     * splitOffsetMs is the position inside the range. Both parts must be at least
     * minTotalVideoDuration long. For example, with playback duration 10000 starting at 5000 on the timeline,
     * position 8000 and minimum 2000, the first part ends at playFromMs+3000 and the second starts at
     * playFromMs+3001.
     */
    private fun splitRange(index: Int) {
        val ranges = videoRanges.toMutableList()
        val range = ranges[index]
        val positionMs = playbackPositionMs.value ?: 0L
        val splitOffsetMs = positionMs - ranges.take(index).sumOf { it.getPlaybackDuration() }
        val minDurationMs = editorConfig.minTotalVideoDurationMs
        if (splitOffsetMs >= minDurationMs && range.getPlaybackDuration() - splitOffsetMs >= minDurationMs) {
            // The first part gets a fresh mediaId and the second keeps the original, so
            // buildTransitions moves the old outgoing transition to the second part, which also
            // becomes the selection.
            val firstPart = range.copy(
                mediaId = ParcelUuid(UUID.randomUUID()),
                playToMs = range.getPlayFromMs() + splitOffsetMs
            )
            val secondPart = range.copy(playFromMs = range.getPlayFromMs() + splitOffsetMs + 1L)
            ranges.removeAt(index)
            ranges.addAll(index, listOf(firstPart, secondPart))
            videoData.value = VideoData(ranges, buildTransitions(ranges), positionMs + 1L)
            selectedRange.value = ranges[index + 1]
            pause()
            updateDurations()
            saveDraft()
            applySelectedAspect()
            refreshTimelineThumbs()
            return
        }
        restrictedAction.value = Event(RestrictedAction.SPLIT)
    }

    private fun releaseTrimThumbs() {
        trimThumbsSession?.release()
        trimThumbsSession = null
    }

    private fun isTransitionsMode() = mode.value is Mode.Transitions

    private fun releaseTimelineThumbs() {
        timelineThumbsSession?.release()
        timelineThumbsSession = null
    }

    /**
     * trackData is stored before the length is read, so a track whose length cannot be read is
     * still passed on at export, but the audio player never gets its source.
     */
    private fun setupAudioTrack(trackData: TrackData?) {
        if (trackData == null) return
        this.trackData = trackData
        val durationMs = try {
            audioDurationExtractor.getDurationMsFromPath(trackData.localUri.toFile().path)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "DurationExtractor exception: ${e.message}")
            return
        } catch (e: IOException) {
            Log.w(TAG, "DurationExtractor exception: ${e.message}")
            return
        }
        audioDurationMs = durationMs
        audioPlayer.setSource(trackData.localUri)
        Log.d(
            "PlayLogs",
            "configureAudioPlayer: ${playbackPositionMs.value}"
        )
        audioPlayer.seekTo(playbackPositionMs.value ?: 0L)
        audioPlayer.setLooping(true)
    }

    private fun ensureTimelineThumbsSession() {
        if (timelineThumbsSession != null) return
        timelineThumbsSession = ThumbCollectorThread(
            context,
            ThumbHandler(timelineThumbListener)
        ).startAndGetHandler()
    }

    private fun updateTimelineThumbs(positionMs: Long) {
        val config = timelineThumbsConfig ?: return
        val windows = thumbWindows(positionMs, config, videoRanges, false)
        timelineThumbsSession?.collectRanges(windows)
    }

    /**
     * A local DurationHelper leaves the shared one untouched. Each non-empty, available transition
     * becomes one effect from 250 ms before to 250 ms after the right clip's start, as
     * getRangeStartMs reports it; the rest are dropped.
     */
    private fun buildTimedEffects(
        ranges: List<VideoRecordRange>,
        transitions: List<TransitionData>
    ): List<TimedEffect<*>> {
        val localDurationHelper = DurationHelper()
        localDurationHelper.setRanges(ranges)
        return transitions.mapNotNull { transition ->
            if (transition.effectProvider !is EmptyTransitionEffectProvider && transition.isAvailable) {
                val index = ranges.indexOfFirst { it.mediaId == transition.leftRangeId } + 1
                val positionMs = localDurationHelper.getRangeStartMs(index)
                val startBundle = localDurationHelper.getTimeBundle(positionMs - 250)
                val endBundle = localDurationHelper.getTimeBundle(positionMs + 250)
                VisualTimedEffect(
                    transition.effectProvider.provide() as com.fenriro.sdk.core.effects.RenderableEffect,
                    startBundle,
                    localDurationHelper.getPositionMs(startBundle),
                    endBundle,
                    localDurationHelper.getPositionMs(endBundle)
                )
            } else {
                null
            }
        }
    }

    private fun updateTrimThumbs(positionMs: Long) {
        val config = trimThumbsConfig ?: return
        val windows = thumbWindows(positionMs, config, listOfNotNull(editingRange), true)
        trimThumbsSession?.collectRanges(windows)
    }

    private fun restoreTimelinePlayback(offsetMs: Long) {
        val ranges = videoRanges
        val posToSeek = selectedRange.value?.let { timelinePositionOf(it, offsetMs) } ?: -1L
        player?.setVideoRanges(ranges, posToSeek.toInt())
        player?.setOverlays(buildTimedEffects(ranges, buildTransitions(ranges)))
        selectedRange.value?.let { seekToRange(it, offsetMs) }
        // Feeds the target through the progress path, so position, clip index and thumbnails
        // refresh without waiting for the player.
        playerListener.onProgress(posToSeek.toInt())
        // Ends the trim session; activeRange falls back to the clip at selectedIndex.
        activeVideoRecordRange = null
        editingRange = null
    }

    private fun ensureTrimThumbsSession() {
        if (trimThumbsSession != null) return
        trimThumbsSession = ThumbCollectorThread(
            context,
            ThumbHandler(trimThumbListener)
        ).startAndGetHandler()
    }

    private fun vibrate(durationMs: Long) = vibrationManager.vibrate(durationMs)

    /**
     * The player gets only the active clip from 0, with no transition overlays, which is why the
     * progress handler shifts positions by playFromMs in this mode.
     */
    private fun prepareTrimmerPlayback() {
        val indexedRange = videoRanges.withIndex().firstOrNull {
            it.value.mediaId == activeVideoRecordRange?.mediaId
        }
        if (indexedRange != null) {
            player?.setVideoRanges(listOf(indexedRange.value), 0)
            player?.setOverlays(emptyList())
            play()
            refreshTrimThumbs()
        }
    }

    /**
     * Refuses to remove the last clip. The clip that takes the removed index is selected, or the
     * new last one: deleting index 2 of three selects index 1.
     */
    private fun deleteRange(index: Int) {
        val ranges = videoRanges.toMutableList()
        if (ranges.size <= 1) {
            restrictedAction.value = Event(RestrictedAction.DELETE)
            return
        }
        val positionMs = playbackPositionMs.value ?: 0L
        ranges.removeAt(index)
        videoData.value = VideoData(ranges, buildTransitions(ranges), positionMs.coerceAtLeast(0L))
        selectedRange.value = ranges[index.coerceAtMost(ranges.lastIndex)]
        refreshTimelineThumbs()
        updateDurations()
        saveDraft()
        applySelectedAspect()
    }

    /**
     * In trimmer mode the second value is playToMs minus playFromMs of the active range; otherwise it is -1.
     */
    private fun updateDurations() {
        val (durationList, changedDurationMs) = if (mode.value is Mode.Trimmer) {
            activeRange()?.let { range ->
                listOf(range).map { it.getPlaybackDuration() } to (range.getPlayToMs() - range.getPlayFromMs())
            } ?: (emptyList<Long>() to 0L)
        } else {
            videoRanges.map { it.getPlaybackDuration() } to -1L
        }
        durationResult.value = DurationResult(durationList, changedDurationMs)
    }

    /**
     * Puts editingRange back to the saved bounds and seeks to its start; a pause is asked for only
     * when playback is already stopped.
     */
    private fun cancelTrim() {
        val range = checkNotNull(activeVideoRecordRange) { "Video record range must exist!" }
        applyTrimRange(Range(range.getPlayFromMs(), range.getPlayToMs()), range.getPlayFromMs(), !isPlaybackActive())
    }

    /**
     * durationHelper is updated even without a ready player, so clip lookups stay right; overlays
     * are set only when transitions are supported.
     */
    private fun applyVideoData(data: VideoData) {
        durationHelper.setRanges(data.ranges)
        val player = player ?: return
        if (player.isReady()) {
            player.setVideoRanges(data.ranges, data.posToSeek.toInt())
            durationHelper.setRanges(data.ranges)
            if (editorConfig.supportsTransitions) {
                player.setOverlays(buildTimedEffects(data.ranges, data.transitions))
            }
        }
    }

    private fun buildActionItems(isEnabled: Boolean): List<CheckableData<TimelineTool>> {
        return trimmerActionsProvider.provide().map { CheckableData(it, isEnabled) }
    }

    /**
     * DELETE is enabled only with more than one committed clip, SPLIT follows the flag, and every
     * other tool is enabled.
     */
    private fun List<CheckableData<TimelineTool>>.withAvailability(isSplitEnabled: Boolean) = map { item ->
        when (item.data) {
            TimelineTool.DELETE -> item.copy(checked = (videoData.value?.ranges?.size ?: 0) > 1)
            TimelineTool.SPLIT -> item.copy(checked = isSplitEnabled)
            else -> item.copy(checked = true)
        }
    }

    /**
     * Any running export thread is stopped first without a Canceled event. Success here goes out
     * with postValue, so it reaches observers after the Ready value that export sets once this
     * returns.
     */
    private fun startExport() {
        pause()
        cancelExport(false)
        if (shouldTrimBeforeExport()) {
            exportThread = TrimThread().also { it.start() }
        } else {
            launchUnusedFilesCleanup()
            editorSessionHelper.removeRecordRanges(videoRanges)
            exportResult.postValue(Event(ExportResult2.Success(videoRanges, trackData)))
        }
    }

    private fun transitionItemsWith(
        selected: TransitionEffectProvider<com.fenriro.sdk.core.effects.EffectInfo2>
    ): List<CheckableData<TransitionEffectProvider<com.fenriro.sdk.core.effects.EffectInfo2>>> {
        // Checks the items whose provider has the same clazz as selected.
        return transitionItems.value.orEmpty().map {
            CheckableData(it.data, it.data.clazz == selected.clazz)
        }
    }

    /**
     * Only mutes the player and sets the state; music starts on the next progress tick, in
     * syncAudioPlayback.
     */
    private fun play() {
        player?.setMuted(true)
        playbackStatus.value = PlaybackState.PLAYING
    }

    /**
     * Only the checked Original aspect is given the current clips; a list of one aspect is always
     * checked.
     */
    private fun buildAspectItems(checkedIndex: Int): List<CheckableData<AspectSettings>> {
        val allAspects = aspectsProvider.provide().allAspects
        return allAspects.mapIndexed { index, aspect ->
            val isChecked = index == checkedIndex || allAspects.size == 1
            if (isChecked && aspect is EditorAspectSettings.Original) {
                aspect.setVideoRanges(videoRanges)
            }
            CheckableData(aspect, isChecked)
        }
    }

    /**
     * Checks run in order: total duration within bounds, then free space, and only then is Ready
     * published and the export started.
     */
    private fun export() {
        val event: Event<ExportResult2> = if (isDurationInBounds(videoRanges.sumOf { it.getPlaybackDuration() })) {
            if (hasEnoughSpace()) {
                val ready = Event<ExportResult2>(ExportResult2.Ready)
                startExport()
                ready
            } else {
                Event(ExportResult2.Failure(EditorIOException()))
            }
        } else {
            Event(ExportResult2.Failure(EditorError.Invalid))
        }
        exportResult.value = event
    }

    /**
     * Re-selecting the checked aspect refreshes an Original aspect with the current clips; outside
     * aspects mode it is also saved to the session.
     */
    private fun applySelectedAspect() {
        val checkedAspect = aspectItems.value.orEmpty().firstOrNull { it.checked } ?: return
        selectAspect(checkedAspect.data)
        if (!isAspectsMode()) {
            saveSelectedAspect()
        }
    }

    private fun openEditedCopy() {
        val data = videoData.value ?: return
        editedVideoData.value = VideoData(data.ranges, emptyList())
    }

    /**
     * Needs the config from setTimelineThumbsParams. Each clip is requested over its whole source;
     * collectAll runs only when requestParams returns true, and in preview the visible windows are
     * asked for right away.
     */
    private fun refreshTimelineThumbs() {
        val config = timelineThumbsConfig ?: return
        ensureTimelineThumbsSession()
        val sources = videoRanges.map { range ->
            ThumbRequestParams.ThumbVideoRequestParams(range.mediaId, range.contentUri, LongRange(0L, range.getSourceDurationMs()))
        }
        val request = ThumbRequestParams(config, sources)
        if (timelineThumbsSession?.requestParams(request) == true) {
            timelineThumbsSession?.collectAll()
        }
        if (isPreviewMode()) {
            updateTimelineThumbs(playbackPositionMs.value ?: 0L)
        }
    }

    /**
     * The trim copy while trimming, else the clip under the playhead, or null when selectedIndex
     * is past the end.
     */
    private fun activeRange(): VideoRecordRange? = editingRange ?: videoRanges.getOrNull(selectedIndex)

    // Plays only the frames around the selected transition
    private fun previewTransition() {
        val transition = pendingTransition ?: return
        val leftRangeId = transition.leftRangeId
        val rightRangeId = transition.rightRangeId
        val left = videoData.value?.ranges?.firstOrNull { it.mediaId == leftRangeId } ?: return
        // Keeps at most the last 1250 ms of the left range and the first 1250 ms of the right
        // range. For example, playToMs 10000 with playback duration 3000 gives max(8750, 7000) = 8750.
        val leftPart = left.copy(playFromMs = max(left.getPlayToMs() - 1250L, left.getPlayToMs() - left.getPlaybackDuration()))
        val right = videoData.value?.ranges?.firstOrNull { it.mediaId == rightRangeId } ?: return
        // The right part keeps at most its first 1250 ms: playFromMs 4000 with playback duration
        // 800 gives min(5250, 4800) = 4800.
        val rightPart = right.copy(playToMs = min(right.getPlayFromMs() + 1250L, right.getPlayFromMs() + right.getPlaybackDuration()))
        // Goes through transitionData, so the player shows the two parts with the transition while
        // committed data stays as it is.
        transitionData.value = VideoData(listOf(leftPart, rightPart), listOf(transition))
    }

    /**
     * Only acts while the clip being trimmed is still in the list; it seeks to the window's start.
     */
    private fun updateTrimRangeFromView(range: Range<Long>) {
        val index = videoRanges.indexOfFirst { it.mediaId == activeVideoRecordRange?.mediaId }
        if (index > -1) {
            applyTrimRange(range, range.lower, !isPlaybackActive())
        }
    }

    /**
     * Two copies are taken: activeVideoRecordRange keeps the clip as it was, and editingRange
     * takes trim changes. If the clip is missing, both are null.
     */
    private fun startTrimming(range: VideoRecordRange) {
        val source = videoRanges.firstOrNull { it.mediaId == range.mediaId }?.copy()
        activeVideoRecordRange = source
        val editing = source?.copy()
        editingRange = editing
        selectedRotation.value = editing?.getRotation()
        selectedRange.value = range
        val durationBefore = sumDurationBefore(videoRanges, range.mediaId)
        lastPositionMs = playbackPositionMs.value?.let { it - durationBefore } ?: 0L
    }

    /**
     * Unlike the timeline, the session is created before the config check. Without editingRange,
     * every clip is requested.
     */
    private fun refreshTrimThumbs() {
        ensureTrimThumbsSession()
        val config = trimThumbsConfig ?: return
        val ranges = editingRange?.let { listOfNotNull(it) } ?: videoRanges
        val sources = ranges.map { range ->
            ThumbRequestParams.ThumbVideoRequestParams(range.mediaId, range.contentUri, LongRange(0L, range.getSourceDurationMs()))
        }
        val request = ThumbRequestParams(config, sources)
        if (trimThumbsSession?.requestParams(request) == true) {
            trimThumbsSession?.collectAll()
        }
        if (isTrimmerMode()) {
            updateTrimThumbs(playbackPositionMs.value ?: 0L)
        }
    }

    /**
     * Transitions are rebuilt, and the selection follows the new object when it has the same
     * mediaId.
     */
    private fun replaceRange(index: Int, range: VideoRecordRange) {
        val ranges = videoRanges.toMutableList()
        ranges[index] = range
        videoData.value = VideoData(ranges, buildTransitions(ranges))
        if (selectedRange.value?.mediaId == range.mediaId) {
            selectedRange.value = range
        }
    }

    /**
     * Stops the thumbnail threads and the export before handing the player back to the pool;
     * player is set to null, so later player calls do nothing.
     */
    fun release() {
        releaseTrimThumbs()
        releaseTimelineThumbs()
        cancelExport(false)
        audioPlayer.release()
        player?.let { videoPlayerProvider.recycle(it) }
        player = null
    }

    fun createAddMediaRequest(context: Context): UiRequestContract.RequestResult<List<Uri>>? {
        // Free slots for the picker: a limit of 10 with 7 clips gives 3.
        val remaining = editorConfig.maxMediaSources - (combinedVideoData.value?.ranges?.size ?: 0)
        val mediaTypes = mutableListOf<MediaType>()
        if (editorConfig.gallerySupportsVideo) {
            mediaTypes.add(MediaType.Video)
        }
        if (editorConfig.gallerySupportsImage) {
            mediaTypes.add(MediaType.Image)
        }
        val args: Bundle = MediaPickerContract.createArgs(
            MediaRequestMode.ADD_TO_TRIMMER,
            mediaTypes,
            remaining
        )
        return mediaContentProvider.createRequest(context, args)
    }

    /**
     * Matched by class. Original is always rebuilt, so it takes the current clips; an aspect not
     * in the list leaves nothing checked unless only one aspect exists.
     */
    fun selectAspect(aspect: AspectSettings) {
        val items = aspectItems.value.orEmpty()
        val checkedIndex = items.indexOfFirst { it.checked }
        val newIndex = items.indexOfFirst { it.data::class == aspect::class }
        if (checkedIndex != newIndex || aspect is EditorAspectSettings.Original) {
            aspectItems.value = buildAspectItems(newIndex)
        }
    }

    /**
     * The checks always update. The preview only changes when a two-clip preview and a pending
     * transition exist, and it restarts at 0 with the new effect.
     */
    fun selectTransitionEffect(selected: TransitionEffectProvider<com.fenriro.sdk.core.effects.EffectInfo2>) {
        transitionItems.value = transitionItemsWith(selected)
        val ranges = transitionData.value?.ranges ?: return
        val transition = pendingTransition?.copy(effectProvider = selected) ?: return
        pendingTransition = transition
        transitionData.value = VideoData(ranges, listOf(transition), 0L)
        player?.setMuted(true)
    }

    fun setVisibleWindowMs(windowMs: Long) {
        visibleWindowMs = windowMs
    }

    /**
     * onResourcesReady runs exactly once: on the first position different from the one before the
     * insert, or after 500 ms, whichever comes first. Both paths run on the main thread, and
     * isNotified stops the second from firing.
     */
    fun addRanges(newRanges: List<VideoRecordRange>, onResourcesReady: () -> Unit) {
        insertRanges(newRanges)
        refreshTimelineThumbs()
        val positionData: LiveData<Long> = playbackPositionMs
        val initialPosition = positionData.value
        var isNotified = false
        val positionObserver = object : Observer<Long> {
            override fun onChanged(value: Long) {
                if (value != initialPosition && !isNotified) {
                    isNotified = true
                    positionData.removeObserver(this)
                    onResourcesReady()
                }
            }
        }
        positionData.observeForever(positionObserver)
        // Fall back in case the position never changes
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isNotified) {
                isNotified = true
                positionData.removeObserver(positionObserver)
                onResourcesReady()
            }
        }, 500L)
    }

    fun seekTo(positionMs: Long, shouldPause: Boolean) {
        player?.setRotation(positionMs.toInt())
        if (shouldPause) {
            pause()
        }
    }

    /**
     * The third value is the images per screen times the scale. The config is skipped only when it matches the current one
     * and a session exists; timelineScale is used by thumbWindows.
     */
    fun setTimelineThumbsParams(params: TimelineVideoContainerView.ThumbParams) {
        val config = ThumbRequestParams.ThumbsConfig(
            params.imageHeight,
            params.imageWidth,
            params.numImagesPerScreen * params.scale,
            editorConfig.trimmerTimelineOneScreenDurationMs,
            false
        ).takeUnless { it == timelineThumbsConfig && timelineThumbsSession != null }
        if (config != null) {
            timelineScale = params.scale
            timelineThumbsConfig = config
            refreshTimelineThumbs()
        }
    }

    /**
     * Always replaces the trimmer config, with maxTotalVideoDurationMs where the timeline config
     * passes the one-screen duration; thumbnails are only requested now if the trimmer is open.
     */
    fun setTrimmerThumbsParams(params: TrimmerView.ThumbParams) {
        trimThumbsConfig = ThumbRequestParams.ThumbsConfig(
            params.imageHeight,
            params.imageWidth,
            params.imagesCountPerScreen.toDouble(),
            editorConfig.maxTotalVideoDurationMs
        )
        if (isTrimmerMode()) {
            refreshTrimThumbs()
        }
    }

    /**
     * A fresh session keeps copies for hasChanges and saves a draft. A restored one keeps an empty
     * list, so hasChanges is true once any clip exists. The aspect comes from the session when
     * restored, else from settings or the provider's default.
     */
    fun setup(videoRanges: List<VideoRecordRange>, isSessionRestored: Boolean, settings: AspectSettings?) {
        if (initialized) return
        initialRanges = if (isSessionRestored) {
            emptyList()
        } else {
            videoRanges.map { it.copy() }
        }
        videoData.value = VideoData(videoRanges, restoreTransitions(videoRanges))
        selectedRange.value = videoRanges.firstOrNull()
        if (!isSessionRestored) {
            saveDraft()
        }
        selectAspect(
            if (isSessionRestored) currentAspect() else settings ?: aspectsProvider.provide().default
        )
        applySelectedAspect()
        updateDurations()
        initialized = true
    }

    fun handleMediaResult(
        hostFragment: WeakReference<Fragment>,
        intent: Intent,
        block: (List<Uri>) -> Unit
    ) {
        mediaContentProvider.launch(hostFragment, intent, block)
    }

    /**
     * Compares the lists with equals, element by element.
     */
    fun hasChanges() = videoRanges != initialRanges

    fun openAspects() {
        setMode(Mode.Aspects)
    }

    fun openThumbs(range: VideoRecordRange) {
        setMode(Mode.Thumbs(range))
    }

    fun openTransition(selectedTransition: TransitionData) {
        setMode(Mode.Transitions(selectedTransition))
    }

    /**
     * Skipped in draft mode, where the session's clips and effects are kept.
     */
    fun clearSession() {
        if (!isDraftMode) {
            editorSessionHelper.removeRecordRanges(videoRanges)
            app.editor2.SessionJsonSerializer.setTimedEffects(editorSessionHelper.file, emptyList())
            app.editor2.SessionJsonSerializer.setMusicEffects(editorSessionHelper.file, emptyList())
            thumbCollectorsCache.releaseAll()
        }
    }

    fun isPreviewMode() = mode.value is Mode.Preview

    /**
     * Deletes temp files whose path matches no clip's contentUri path.
     */
    fun deleteUnusedFiles() {
        val usedPaths = videoRanges.map { it.contentUri.path }
        editorSessionHelper.tempDirectory.listFiles()?.let { files ->
            files.deleteWhere { it.path !in usedPaths }
        }
    }

    fun isSingleVideoMode() = singleVideoMode

    fun onSurfaceChanged(holder: SurfaceHolder) {
        player?.setSurface(holder)
    }

    fun isTrimmerMode() = mode.value is Mode.Trimmer

    fun cancelExport(notifyCancelled: Boolean) {
        if (notifyCancelled) {
            exportResult.value = Event(ExportResult2.Failure(EditorError.Canceled))
        }
        exportThread?.interrupt()
        exportThread = null
    }

    override fun onCleared() {
        super.onCleared()
        aspectItems.removeObserver(aspectObserver)
    }

    /**
     * Swaps in the reorder copy and makes the second index the selection: [A, B, C] with
     * swapRanges(0, 2) gives [C, B, A] and selectedIndex 2.
     */
    fun swapRanges(index: Int, selectedIndex: Int) {
        val ranges = editedVideoData.value?.ranges?.toMutableList() ?: mutableListOf()
        this.selectedIndex = selectedIndex
        Collections.swap(ranges, selectedIndex, index)
        editedVideoData.value = VideoData(ranges, emptyList())
        seekToSelectedRangeStart()
    }

    /**
     * Returns true only when the checked item moved; the seek happens in both cases.
     */
    fun selectRangeItem(index: Int): Boolean {
        selectedIndex = index
        val items = rangeItems.value.orEmpty()
        val checkedIndex = items.indexOfFirst { it.checked }
        val isChanged = index != checkedIndex
        if (isChanged) {
            rangeItems.value = items.mapIndexed { itemIndex, item ->
                item.copy(checked = itemIndex == index)
            }
        }
        seekToSelectedRangeStart()
        return isChanged
    }

    /**
     * Acts on the selected clip; without a selection nothing happens.
     */
    fun onTimelineAction(action: TimelineTool) {
        val range = selectedRange.value ?: return
        val index = videoRanges.indexOfFirst { it.mediaId == range.mediaId }
        if (videoRanges.size <= index) return
        pause()
        when (action) {
            TimelineTool.DELETE -> deleteRange(index)
            // updateRange replaces the clip by mediaId, so the rotated copy keeps its transitions
            // and the selection.
            TimelineTool.ROTATE -> updateRange(range.copy(rotation = range.getRotation().rotate()))
            TimelineTool.TRIM -> {
                setMode(Mode.Trimmer(range))
                play()
            }
            TimelineTool.SPLIT -> splitRange(index)
            else -> Unit
        }
    }

    fun unregisterMediaPicker(hostFragment: WeakReference<Fragment>) {
        mediaContentProvider.cancel(hostFragment)
    }

    fun resumeTransitionPreview() {
        if (isTransitionsMode()) {
            play()
        }
    }

    fun pauseWithVibration() {
        pause()
        vibrate(editorConfig.trimmerActionVibrationDurationMs)
    }

    /**
     * Choosing the selected clip again clears the selection.
     */
    fun toggleRangeSelection(range: VideoRecordRange?) {
        selectedRange.value = if (range?.mediaId == selectedRange.value?.mediaId) null else range
        updateSplitAvailability(playbackPositionMs.value ?: 0L)
        pause()
    }

    fun pause() {
        player?.pause()
        audioPlayer.pause()
        playbackStatus.value = PlaybackState.PAUSED
    }

    /**
     * Any state other than PAUSED pauses.
     */
    fun togglePlayback() {
        when (playbackStatus.value) {
            PlaybackState.PAUSED -> play()
            else -> pause()
        }
    }

    /**
     * Each edit mode drops its changes and returns to preview; the trimmer returns to
     * lastPositionMs inside the clip.
     */
    fun onBackPressed(): Boolean {
        return when (mode.value) {
            Mode.Aspects -> {
                resetAspect()
                setMode(Mode.Preview())
                true
            }
            is Mode.Thumbs -> {
                discardRangeSelection()
                setMode(Mode.Preview())
                true
            }
            is Mode.Transitions -> {
                cancelTransitions()
                setMode(Mode.Preview())
                true
            }
            is Mode.Trimmer -> {
                cancelTrim()
                setMode(Mode.Preview(lastPositionMs))
                true
            }
            else -> false
        }
    }

    /**
     * Each edit mode commits and returns to preview, the trimmer through applyTrim; in preview
     * this exports.
     */
    fun onApply() {
        when (mode.value) {
            Mode.Aspects -> {
                saveSelectedAspect()
                setMode(Mode.Preview())
            }
            is Mode.Thumbs -> {
                applyRangesEdit()
                setMode(Mode.Preview())
            }
            is Mode.Transitions -> {
                applyTransition()
                setMode(Mode.Preview())
            }
            is Mode.Trimmer -> applyTrim()
            else -> export()
        }
    }

    /**
     * The player is sized for the current aspect and starts with the committed clips at the last
     * known position; setMode(Preview) at the end publishes the mode and durations. A player that
     * is not ready gives an InitFailed error.
     */
    fun initPlayer(surfaceHolder: SurfaceHolder, data: TrackData?) {
        val newPlayer = videoPlayerProvider.acquire(playerSize())
        player = newPlayer
        if (newPlayer.isReady()) {
            newPlayer.setSurface(surfaceHolder)
            newPlayer.setListener(playerListener)
            newPlayer.setVideoRanges(videoRanges, playbackPositionMs.value?.toInt() ?: 0)
            newPlayer.setOverlays(buildTimedEffects(videoRanges, currentTransitions))
            newPlayer.setEffects(emptyList())
            newPlayer.setVolume(1.0F)
            setupAudioTrack(data)
            setMode(Mode.Preview())
        } else {
            playerError.value = Event(PlayerEvent.ErrorEvent.Other("InitFailed", null))
        }
    }

    /**
     * The draft is saved even when no clip has that mediaId.
     */
    fun updateRange(range: VideoRecordRange) {
        val index = videoRanges.indexOfFirst { it.mediaId == range.mediaId }
        if (index > -1) {
            replaceRange(index, range)
        }
        saveDraft()
        updateDurations()
    }

    /**
     * Converts a timeline position to a player position inside the trim copy: bounds 2000..9000
     * and position 5000 give 3000. With skipRangesUpdate the player keeps its current clip.
     */
    fun applyTrimRange(
        range: Range<Long>,
        positionMs: Long,
        shouldPause: Boolean,
        skipRangesUpdate: Boolean = false
    ) {
        val trimmed = editingRange?.copy(playFromMs = range.lower, playToMs = range.upper)
        editingRange = trimmed
        val playerPositionMs = positionMs.toInt() - (trimmed?.getPlayFromMs()?.toInt() ?: 0)
        if (!skipRangesUpdate) {
            editingRange?.let { player?.setVideoRanges(listOf(it), playerPositionMs) }
        }
        player?.setRotation(playerPositionMs)
        if (shouldPause) {
            pause()
        }
        updateTrimThumbs(positionMs)
        updateDurations()
    }

    fun getEditorConfigPublic() = editorConfig

    /**
     * Fixed is the only option handled, so its ratio is always returned.
     */
    fun thumbAspect(): Float = when (val aspect = thumbAspectProvider.provide()) {
        is AspectRatioOption.Fixed -> aspect.aspectRatio.aspect.toFloat()
    }

    /**
     * Runs off the main thread, so results go out with postValue; cancelled is volatile because
     * interrupt sets it from the caller's thread while run reads it.
     */
    private inner class TrimThread : Thread() {
        private var currentTrimmer: VideoExporter? = null
        @Volatile
        private var cancelled = false

        /**
         * Sizes the output by an Original aspect built from this clip alone, at export resolution.
         */
        private fun buildAspectSize(videoRecordRange: VideoRecordRange): Size {
            val original = EditorAspectSettings.Original()
            original.setVideoRanges(listOf(videoRecordRange))
            return mediaSizeResolver.resolveSize(
                mediaResolutionProvider.getExportResolution(),
                original.aspectRatio
            )
        }

        /**
         * Cancellation is checked before each clip; the InterruptedException ends the run as a
         * Failure, which is then not posted.
         */
        private fun trimRanges(
            filesToTrim: List<Pair<VideoRecordRange, File>>
        ): List<VideoRecordRange> {
            return filesToTrim
                .map { (range, file) ->
                    if (cancelled) {
                        throw InterruptedException()
                    }
                    VideoExporter(context, videoDecoderFactory, videoDurationExtractor)
                        .also { currentTrimmer = it }
                        .export(
                            listOf(
                                VideoExporter.ExportItem(
                                    listOf(range),
                                    file,
                                    false,
                                    buildAspectSize(range)
                                )
                            )
                        )
                }
                .flatten()
        }

        private fun createDraftFile(filename: String): File {
            return draftManager.sessionDirectories().moviesDir
                .toUri()
                .buildUpon()
                .appendPath(filename)
                .build()
                .toFile()
        }

        /**
         * Sets the flag first so trimRanges stops before the next clip, and cancels the exporter
         * now running.
         */
        override fun interrupt() {
            cancelled = true
            currentTrimmer?.cancel()
            super.interrupt()
        }

        /**
         * Only high-resolution clips are re-encoded, each into a new draft file named from the
         * current date and the clip's hash.
         */
        override fun run() {
            val filesToTrim = videoRanges
                .filter { it.isHighResolution() }
                .map { range ->
                    range to createDraftFile("${MediaFileNameHelper().formatCurrentDate()}_${range.hashCode()}.mp4")
                }
            val resultData = runCatching {
                val trimmedRecords = trimRanges(filesToTrim)
                    .map { range ->
                        editorSessionHelper.exportRecordRange(range)
                    }
                // Ranges that were not re-encoded are kept, matched by mediaId.
                videoRanges.map { range ->
                    trimmedRecords.firstOrNull { it.mediaId == range.mediaId } ?: range
                }
            }
            // Success removes the clips from the session helper and schedules cleanup; any
            // exception becomes a Failure without a reason.
            val result: ExportResult2 = resultData
                .fold(
                    onSuccess = { ranges ->
                        launchUnusedFilesCleanup()
                        editorSessionHelper.removeRecordRanges(ranges)
                        ExportResult2.Success(ranges, trackData)
                    },
                    onFailure = {
                        ExportResult2.Failure()
                    }
                )
            filesToTrim
                .forEach { (_, sourceFile) ->
                    sourceFile.delete()
                }
            // A cancelled export posts nothing; cancelExport(true) reports Canceled itself.
            if (!cancelled) {
                exportResult.postValue(Event(result))
            }
        }
    }


    private class NotInListFilter(private val paths: List<String>) : Function1<File, Boolean> {
        override fun invoke(input: File): Boolean {
            return !paths.contains(input.path)
        }
    }

    private class ObserverRemovalTask(
        private val changed: Ref.BooleanRef,
        private val liveData: LiveData<Long>,
        private val observer: ChangeObserver,
        private val onChange: () -> Unit
    ) : Runnable {
        override fun run() {
            if (!changed.element) {
                liveData.removeObserver(observer)
                onChange()
            }
        }
    }

    private class ChangeObserver(
        private val oldValue: Any?,
        private val changed: Ref.BooleanRef,
        private val liveData: LiveData<Long>,
        private val onChange: () -> Unit
    ) : Observer<Long> {
        override fun onChanged(t: Long) {
            if (t != oldValue) {
                changed.element = true
                liveData.removeObserver(this)
                onChange()
            }
        }
    }

    /**
     * Writes the committed transitions, turned into timed effects, to the session file.
     */
    private fun serializeTransitionsAsEffects() {
        run {
            val perVideoData = videoData.value
            val result = perVideoData?.let {
                buildTimedEffects(
                    it.ranges,
                    it.transitions
                )
            } ?: emptyList()
            val timedEffects = app.editor2.EffectParamsMapper.toTimedParamsList(
                result
            )
            app.editor2.SessionJsonSerializer.setTimedEffects(
                editorSessionHelper.file,
                timedEffects
            )
        }
    }

    /**
     * Writes copies of the committed clips and transitions through the session helper.
     */
    private fun serializeVideoRanges() {
        run {
            editorSessionHelper.applyRecordRanges(
                videoRanges.toList(),
                currentTransitions.toList()
            )
        }
    }
}
