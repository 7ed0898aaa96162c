/*
 * Backs the music editor screen, which adds picked tracks and recorded voice takes to a multi-row
 * audio timeline over a video. A user action changes `viewState`, and `overlayStates` pauses
 * playback and then mirrors the new state to the UI. Edits go through `updateMusicEffect` or
 * `addEffect`, which update the base class's effect list and `effectRepository` together.
 * Background coroutines on the default dispatcher do file, recorder and waveform work and switch
 * to the main dispatcher before touching the effect list. `setMusicEffects` must run first,
 * because it records the effects the editor was opened with. `saveChanges`, `discardChanges`,
 * `hasChanges` and `canRemoveEffect` all compare against that snapshot.
 */
package app.music.editor

import timelineui.TimelineActionItem as ActionItem
import actions.ActionState
import aspect.AspectInfo
import timelineui.AspectRatio
import android.content.Context
import android.content.Intent
import android.os.RemoteException
import android.util.Log
import android.util.Range
import androidx.core.net.toFile
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.timeline.TimelineEffect as AudioEffect
import app.timeline.TimelineEffect
import com.fenriro.android.sdk.ve.timeline.domain.TimelineEffectEditorAction
import com.fenriro.android.sdk.ve.timeline.music.data.MusicEffectTimelineEditorAction
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.effects.CheckableEffect
import com.fenriro.sdk.core.effects.Effect
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.core.effects.fitToDuration
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import app.media2.AspectRatioProvider
import app.media2.MediaMetadataSource
import app.media2.TrackPickerContract
import app.media2.Vibrating
import app.alert.AlertShower
import app.editor2.EditorApi
import app.editor2.EffectParamsMapper
import app.editor2.ErrorCallback
import app.editor2.MediaTrack
import app.editor2.SessionJsonSerializer
import app.editor.EffectsStore
import app.editor.AspectRatioProvider as ThumbAspectProvider
import app.editor.ThumbCollectorRegistry
import app.editor.VoiceRecord
import app.audio.decode.EqualizerFilter
import effects.music.MusicTimelineItem
import items.isModified
import items.trimToDuration
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.render.AppDispatchers
import app.render.MediaSizeResolver
import app.render.ResolutionProvider
import app.music.model.EqualizerItem
import models.MusicActionState
import models.RecordingState
import models.toPickerTrack
import app.music.editor2.EffectItemsController
import app.music.editor2.MusicEditorActionProvider
import app.music.editor2.MusicEditorConfig
import app.music.editor2.MusicTrimmerData
import video2.PlayerPool
import video2.ScaleMode
import app.mask.video.RendererFactory
import app.media.gallery.DraftManager
import app.media.gallery.DurationFormatter
import app.media.gallery.EffectFilter as PickerMode
import app.media.gallery.TrackDataValidator
import app.media.gallery.TrackStore
import timeline.TimelineBaseViewModel
import app.ui.Event
import app.ui.UiRequestContract
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import android.net.Uri
import android.os.ParcelUuid
import com.fenriro.sdk.ve.media.WavWriter
import kotlinx.coroutines.withContext
import com.fenriro.sdk.core.effects.EqualizerEffect
import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import java.util.UUID

/**
 * Keeps trimmer settings and a voice recorder on top of the base timeline view model. Constructor
 * arguments that the base class doesn't take are copied into private fields of the same name,
 * except `editMusicPlayer`, which is held as `player2`.
 */
internal class MusicEditorViewModel(
    context: Context,
    videoPlayerProvider: PlayerPool,
    maskRenderFactory: RendererFactory,
    effectRepository: EffectsStore,
    mediaSizeResolver: MediaSizeResolver,
    mediaResolutionProvider: ResolutionProvider,
    vibrationManager: Vibrating,
    timelineDurationFormatter: DurationFormatter,
    sessionHelper: EditorApi,
    playerScaleType: ScaleMode,
    aspectRatioProvider: AspectRatioProvider,
    thumbAspectProvider: ThumbAspectProvider,
    musicEditorConfig: MusicEditorConfig,
    editMusicPlayer: MusicPlayer,
    trimmerDurationFormatter: DurationFormatter,
    actionsProvider: MusicEditorActionProvider,
    trackDataValidator: TrackDataValidator,
    musicTrackProvider: UiRequestContract<TrackData, Fragment>,
    musicDataExtractor: MediaMetadataSource,
    voiceRecorder: MediaTrack,
    draftManager: DraftManager,
    equalizer: EqualizerFilter,
    equalizerEffectsHandler: EffectItemsController,
    confirmationDialogProvider: AlertShower,
    audioTrackHolder: TrackStore,
    thumbCollectorsCache: ThumbCollectorRegistry
) : TimelineBaseViewModel<EditorMusicEffect>(
    context = context,
    videoPlayerProvider = videoPlayerProvider,
    maskRenderFactory = maskRenderFactory,
    effectsRepository = effectRepository,
    sessionHelper = sessionHelper,
    mediaSizeResolver = mediaSizeResolver,
    vibrationManager = vibrationManager,
    timelineDurationFormatter = timelineDurationFormatter,
    mediaResolutionProvider = mediaResolutionProvider,
    playerScaleType = playerScaleType,
    aspectRatioProvider = aspectRatioProvider,
    thumbAspectProvider = thumbAspectProvider,
    thumbCollectorsCache = thumbCollectorsCache
) {

    /**
     * States of the music editor screen.
     */
    enum class ViewState {
        /**
         * The default state, set when the view model is created and returned to by
         * `resetEditMusicState`, `resetToEditMusic` and `applyVoiceRecording`.
         */
        EDIT_MUSIC,
        /**
         * Entered from `beginVoiceRecording` once the record permission is granted, and again by
         * `retakeVoiceRecording`.
         */
        START_VOICE_RECORDING,
        /**
         * Set by `stopRecording`, when a take has ended and waits to be applied, retaken or
         * dropped.
         */
        STOP_VOICE_RECORDING,
        /**
         * Leaving this state through `toggleRecording` goes straight to EDIT_MUSIC without
         * touching any recording.
         */
        EDIT_VIDEO_VOLUME
    }

    // Player position at the moment voice recording started
    private var startPosition: Int = 0
    // Player position when the take stopped; if the position is unknown, `stopVoiceRecording`
    // falls back to `startPosition`, which gives a zero-length take.
    private var lastPosition: Int = 0

    // The take that has been written to disk and added to the timeline but not yet accepted; while
    // it is non-null, `discardPendingRecording` can still delete its file and effect.
    private var pendingRecording: VoiceRecord? = null

    // The last track added by `addTrack`; `createTrackPickerRequest` passes it to the picker as
    // the preselected track.
    private var pickedEffect: EditorMusicEffect? = null

    private val effectRepository = effectRepository

    private val appContext = context.applicationContext

    private val musicEvents = MutableLiveData<Event<MusicActionState>>()

    private var recordingJob: Job? = null

    private val config: MusicEditorConfig = musicEditorConfig

    private val player2: MusicPlayer = editMusicPlayer

    private val trimmerDurationFormatter = trimmerDurationFormatter

    private val actionsProvider = actionsProvider

    private val trackDataValidator = trackDataValidator

    private val musicTrackProvider = musicTrackProvider
    private val musicDataExtractor = musicDataExtractor
    private val voiceRecorder = voiceRecorder
    private val draftManager = draftManager
    private val equalizer = equalizer

    private val equalizerEffectsHandler = equalizerEffectsHandler

    private val confirmationDialogProvider = confirmationDialogProvider

    private val audioTrackHolder = audioTrackHolder

    // Trimmed range of the selected track in milliseconds of the source, derived from the percent
    // range in `setTrimRange`.
    private val trimRange = MutableLiveData<LongRange>()
    // Playback position inside the selected track in milliseconds, set from a percent by
    // `setPlaybackProgress`.
    private val position = MutableLiveData<Long>()

    // Effects the editor was opened with, used to detect and revert changes
    private var originalEffects: List<EditorMusicEffect> = emptyList()

    // Carries start and stop recording events with the timeline position at that moment, read
    // through `recordingPermissionLive`.
    private val recordingEvents = MutableLiveData<Event<RecordingState>>()

    // Source of truth for the screen state; the UI observes `overlayStates` instead.
    private val viewState = MutableLiveData(ViewState.EDIT_MUSIC)

    // Each state change first pauses playback, so no state is ever shown while the video keeps
    // playing.
    private val overlayStates = MediatorLiveData<ViewState>().apply {
        addSource(viewState) { state ->
            setPlaying(false)
            value = state
        }
    }

    // Posting true asks the UI to request the record permission; `beginVoiceRecording` then checks
    // whether it was granted.
    private val recordingPermissionRequests = MutableLiveData<Event<Boolean>>()

    // Video volume when the editor was opened (see `initVideoVolume`); `discardChanges` restores
    // it and `isVolumeChanged` compares against it.
    private var volume = 1f

    private val volumeSource = MutableLiveData<Float>()

    // Edits made in the trimmer (fades, volume, trimmed duration) before they are applied to the
    // effect.
    private val effectParams = MutableLiveData<MusicTrimmerData>()

    // Combines the trimmer edits with the selected effect. Selecting an effect resets the settings
    // to that effect's fade, duration and volume, and every later trimmer edit replaces them.
    // Clearing the selection keeps the last value.
    private val effectPlayerSettings = MediatorLiveData<MusicTrimmerData>().apply {
        addSource(effectParams) { value = it }
        addSource(selectedEffectLive) {
            if (it != null) {
                value = MusicTrimmerData(
                    fadeEffect = it.fadeEffect,
                    playbackDuration = it.effectDurationMs,
                    volume = it.volume
                )
            }
        }
    }

    // Recorder error handler, registered in `beginVoiceRecording`. It reports the failure to the
    // UI with postValue, logs it by exception type, then drops any pending take and returns to
    // EDIT_MUSIC.
    private val playerListener2: ErrorCallback = object : ErrorCallback {
        override fun onError(e: Throwable) {
            getMutableEvents().postValue(Event(MusicActionState.RecordingFailed))

            reportAudioError(e)

            resetEditMusicState()
        }
    }

    // Pushes every repository list change to the video player. `setMusicEffects` registers this
    // listener and `onCleared` removes it, so both must use this same instance.
    private val effectsState: (List<AudioEffect>) -> Unit = {
        getVideoPlayer()?.setEffects(it)
    }

    // Read once at construction; `getEqualizerItems` hands out this same instance.
    private val equalizerItems = equalizerEffectsHandler.getItems()

    override val maxTimelineIndex: Int = musicEditorConfig.musicTimelineCount

    override val thumbKey: String = "MusicEditorViewModel"

    // Picks a log message by the exception's runtime type. The `when` checks branches in order, so
    // a subclass matches the first listed type it extends, and any other Throwable reaches the
    // last branch.
    private fun reportAudioError(e: Throwable) {
        @Suppress("KotlinConstantConditions")
        when (e) {
            is IllegalArgumentException -> {
                logError(
                    e,
                    "Set null or wrong AudioAttributes in AudioRecord or set null or wrong AudioFormat in AudioRecord or set wrong  audio source in AudioRecord or set invalid buffer size in AudioRecord or session ID in AudioRecord or unsupported channel configuration in AudioRecord or unsupported deprecated configuration in AudioRecord or set invalid audio source in AudioRecord or set invalid sample rate in AudioRecord or Unsupported sample encoding (Should be ENCODING_PCM_8BIT, ENCODING_PCM_16BIT, or ENCODING_PCM_FLOAT) or no valid capture preset in AudioAttributes argument in AudioRecord"
                )
            }

            is UnsupportedOperationException -> {
                logError(
                    e,
                    "Parameters set on the AudioRecord.Builder is incompatible, or they are not supported by the device, or the device was not available."
                )
            }

            is IllegalStateException -> {
                logError(
                    e,
                    "startRecording() called on an uninitialized AudioRecord or stop() called on an uninitialized AudioRecord."
                )
            }

            is RemoteException -> {
                logError(e, "Error talking to AudioService when handling full submix volume.")
            }

            is IOException -> {
                logError(e, "Error occurs when AudioRecord tried to get active microphones.")
            }

            else -> {
                logError(e, "Error occurs while buffering audio data.")
            }
        }
    }

    // True when no other effect, with a different uuid, uses the same source Uri;
    // `removeEffectFromSession` only deletes files in that case, so files still used by another
    // clip stay.
    private fun hasUniqueSource(effect: EditorMusicEffect) = effects.none {
        it.uuid != effect.uuid && it.sourceUri == effect.sourceUri
    }

    // Renamed for the JVM, because the base class may expose a method with the same JVM signature.
    @JvmName("getMusicMutableEvents")
    private fun getMutableEvents() = musicEvents

    fun getMusicEventsLive(): LiveData<Event<MusicActionState>> = musicEvents

    // Checked against the application context, so it doesn't depend on any Activity.
    private fun hasRecordPermission() =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun isPendingRecording(): Boolean =
        pendingRecording != null

    // Taken to mean a recording is in progress for `toggleRecording` and `onStateChanged`.
    private fun isVoiceRecording(): Boolean = voiceRecorder.isLoaded

    // Muting silences the video and sends the player muted copies of the repository's effects; the
    // repository keeps the real volumes, so unmuting can restore both from it.
    private fun muteVideo(state: Boolean) {
        if (state) {
            getVideoPlayer()?.setVolume(0f)

            // The cast assumes every repository item is an EditorMusicEffect; any other type
            // throws ClassCastException.
            val muted = effectRepository.getEffectItems().map {
                (it as EditorMusicEffect).copy(volume = 0f)
            }
            getVideoPlayer()?.setEffects(muted)
        } else {
            getVideoPlayer()?.setVolume(effectRepository.getIntensity())

            getVideoPlayer()?.setEffects(effectRepository.getEffectItems())
        }
    }

    private fun releaseVoiceRecorder() {
        voiceRecorder.release()
    }

    // Order matters: the effect must be in the list before `applyEffectSelection` selects it, and
    // the repository write triggers `effectsState`, which refreshes the player.
    private fun addEffect(effect: EditorMusicEffect) {
        setEffectListInternal(effects + effect)
        effectRepository.updateEffectItem(effect)
        applyEffectSelection(effect)
    }

    // The reference is cleared before the coroutine runs, so a later discard no longer deletes
    // this take's file. The coroutine then loads waveform data and stores it on the main
    // dispatcher. If the effect was removed in the meantime, it does nothing.
    private fun acceptPendingRecording() {
        val recording = pendingRecording ?: return
        pendingRecording = null
        viewModelScope.launch(AppDispatchers.defaultDispatcher) {
            val effect = effects.find { it.uuid == recording.id } ?: return@launch
            val withWave = getMusicEffectWithWaveData(effect)
            withContext(AppDispatchers.getMainDispatcher()) { updateMusicEffect(withWave) }
        }
    }

    // Shares `recordingJob`, so a new equalizer request cancels an unfinished one. The filtered
    // audio goes to the current draft directory as "transformed_" plus the source name with a .wav
    // extension; for example, source voice_3.m4a gives transformed_voice_3.wav. With no equalizer,
    // or if the filter reports failure, the effect plays its source again.
    private fun applyEqualizerEffect(effect: EditorMusicEffect, equalizerEffect: EqualizerEffect?) {
        cancelRecordingJob()
        recordingJob = viewModelScope.launch(AppDispatchers.defaultDispatcher) {
            val outputDir = draftManager.getCurrentDraft().dir
            // toFile accepts only file-scheme Uris and throws for any other scheme.
            val source = effect.sourceUri.toFile()
            val output = File(outputDir, "transformed_${source.nameWithoutExtension}.wav")
            val applied = equalizerEffect != null && equalizer.applyFilter(source, output, equalizerEffect.filterGraph)
            val playUri = if (applied) Uri.fromFile(output) else effect.sourceUri
            withContext(AppDispatchers.getMainDispatcher()) { updateMusicEffect(effect.copy(playUri = playUri, equalizerEffect = equalizerEffect)) }
        }
    }

    // Uses postValue, so it can be called from threads other than the main one, such as by
    // `playerListener2`.
    private fun resetEditMusicState() {
        discardPendingRecording()
        releaseVoiceRecorder()
        viewState.postValue(ViewState.EDIT_MUSIC)
    }

    // Deletes the recorded file and drops its effect from the timeline and the repository before
    // dropping the reference; after that the file can no longer be reached from here.
    private fun discardPendingRecording() {
        pendingRecording?.let {
            deleteOutputFile(it)
            effectRepository.removeEffectItem(it.id)
            findEffectByUuid(it.id)?.let(::deleteEffect)
            if (selectedEffect?.uuid == it.id) clearSelectedEffect()
        }
        pendingRecording = null
    }

    // File.delete reports failure by returning false and is not caught here; only runtime
    // exceptions, such as a security exception, raise FileDeletionFailed.
    private fun deleteOutputFile(recordData: VoiceRecord) {
        try {
            File(recordData.voiceRecordingFilepath).delete()
        } catch (e: RuntimeException) {
            getMutableEvents().value = Event(MusicActionState.FileDeletionFailed)
            Log.w("MusicEditorViewModel", e)
            logError(e, "Deleting the output file caused an exception")
        }
    }

    // Takes the highest title among effects whose source path contains `folderName`, compared as
    // strings, removes `prefix`, parses the rest as an integer and adds 1. For example, titles
    // "V1" and "V2" with prefix "V" give 3; with no matches the index is 1. A remainder that isn't
    // a number throws NumberFormatException.
    private fun generateEffectName(
        maskName: String, prefix: String, folderName: String,
    ): String {
        val existsSameName = effects.filter {
            it.sourceUri.path?.contains(folderName) == true
        }

        val maxName = existsSameName.maxByOrNull { it.sourceTitle }?.sourceTitle
        val nextIndex = if (maxName != null) {
            (maxName.removePrefix(prefix).toInt()) + 1
        } else 1

        val resultName = maskName.format(nextIndex)
        return prefix.plus(resultName)
    }

    // The start position is taken before the recorder starts. Recording stops by itself at the
    // end of the video.
    private fun startVoiceRecording() {
        // The Int position is also the start of the take on the timeline, because
        // `stopVoiceRecording` uses it as the effect start.
        startPosition = positionLive.value ?: 0
        muteVideo(true)
        viewModelScope.launch(AppDispatchers.defaultDispatcher) {
            // The delay is the rest of the video: a 30000 ms video with recording started at 12000
            // ms stops after 18000 ms.
            voiceRecorder.runAfterDelay(durationMs - startPosition) { stopVoiceRecording() }
        }
    }

    // Runs in the background. It stops the recorder, writes the captured data as WAV and turns it
    // into a pending take placed at `startPosition` with length `lastPosition - startPosition`. It
    // then adds the take on the main dispatcher and restores the video sound. If the recorder has
    // no data, it only unmutes and creates no take.
    private fun stopVoiceRecording() {
        viewModelScope.launch(AppDispatchers.defaultDispatcher) {
            voiceRecorder.cancel()
            lastPosition = positionLive.value ?: startPosition
            val file = voiceRecorder.file
            val data = voiceRecorder.data ?: return@launch withContext(AppDispatchers.getMainDispatcher()) { muteVideo(false) }
            WavWriter.writeWav(file, data, voiceRecorder.size, voiceRecorder.status)
            // A fresh random id; `acceptPendingRecording` and `discardPendingRecording` look up
            // the effect by this recording's id.
            val recording = VoiceRecord(ParcelUuid(UUID.randomUUID()), startPosition.toLong(), lastPosition.toLong(), file.absolutePath)
            pendingRecording = recording
            val name = generateEffectName(config.voiceNameMask, config.voicePrefix, config.musicVoiceOutputDir)
            val take = recording.toMusicEffect(
                    name,
                    startPosition.toLong(),
                    (lastPosition - startPosition).toLong()
                )
            // Puts the take in the nearest free timeline row for its start and length, and uses
            // row 0 when none is found.
            withContext(AppDispatchers.getMainDispatcher()) { addEffect(
                take.copy(timelineIndex = findNearestTimelineIndex(effects, take.startOnTimelineMs, take.effectDurationMs) ?: 0)
            )
            muteVideo(false) }
        }
    }

    // The metadata read is suspending, so the effect is fetched again from the list afterwards;
    // this keeps edits made in the meantime and only adds the waveform. If the effect is gone, the
    // passed copy is used.
    private suspend fun getMusicEffectWithWaveData(musicEffect: EditorMusicEffect): EditorMusicEffect {
        val waveData = musicDataExtractor.getMetadata(musicEffect.playUri, true)
        val currentEffect = effects.find { it.uuid == musicEffect.uuid }
        return (currentEffect ?: musicEffect).copy(waveData = waveData)
    }

    // Deletes, anywhere under the current draft directory, both the source file and its equalizer
    // output, matched by name without extension. Nothing is deleted while another effect uses the
    // same source.
    override fun removeEffectFromSession(effect: EditorMusicEffect) {
        val musicEffect = effect

        if (hasUniqueSource(musicEffect)) {
            val name = musicEffect.sourceUri.toFile().nameWithoutExtension

            draftManager.getCurrentDraft().dir.walkTopDown().forEach {
                if (it.nameWithoutExtension == name || it.nameWithoutExtension == "transformed_$name") {
                    it.delete()
                }
            }
        }
    }

    /*!
     * \return Current system state.
     */
    fun getViewState(): LiveData<ViewState> {
        return overlayStates
    }

    // The repository entry is removed before the base class drops the effect from the list;
    // nothing happens without a selection.
    override fun removeSelectedEffect() {
        val effect = selectedEffect ?: return
        effectRepository.removeEffectItem(effect.uuid)
        super.removeSelectedEffect()
    }

    // A checked item being tapped is unchecked, which removes the equalizer. Otherwise the
    // provider's result is used only if it is an EqualizerEffect, and any other result is treated
    // as none.
    fun applyCheckableEffect(checkableEffect: CheckableEffect) {
        val selected = selectedEffect ?: return
        val effect = if (checkableEffect.checked) {
            null
        } else {
            checkableEffect.effect.provider?.provide() as? EqualizerEffect
        }
        equalizerEffectsHandler.showChecked(effect)
        applyEqualizerEffect(selected, effect)
    }

    // Moves the screen state machine on. From EDIT_MUSIC it asks for the record permission. While
    // recording it stops the take. In START_VOICE_RECORDING with no recording, or in
    // STOP_VOICE_RECORDING, it drops the take. From volume editing it returns to EDIT_MUSIC.
    fun toggleRecording() {
        when (overlayStates.value) {
            ViewState.EDIT_MUSIC -> {
                setPlaying(false)
                recordingPermissionRequests.value = Event(true)
            }

            ViewState.START_VOICE_RECORDING -> if (isVoiceRecording()) {
                stopRecording()
                setPlaying(false)
                setViewState(ViewState.STOP_VOICE_RECORDING)
            } else {
                resetEditMusicState()
            }

            ViewState.STOP_VOICE_RECORDING -> resetEditMusicState()

            ViewState.EDIT_VIDEO_VOLUME -> resetToEditMusic()

            null -> {}
        }
    }

    // Without the permission the state stays unchanged, so the caller has to ask again.
    fun beginVoiceRecording() {
        if (hasRecordPermission()) {
            voiceRecorder.setErrorListener(playerListener2)
            setViewState(ViewState.START_VOICE_RECORDING)
        }
    }

    fun pickTrack(
        hostFragment: WeakReference<Fragment>,
        intent: Intent,
        block: (TrackData) -> Unit
    ) {
        musicTrackProvider.launch(hostFragment, intent, block)
    }

    // The range is in percent of the source. For a 60000 ms source and range 10..15, the result is
    // (9000 - 6000) = 3000 ms, which is then compared with `minAudioDurationMs`. Without a
    // selected effect, the result is false.
    fun isRangeAboveThreshold(range: Range<Float>): Boolean {
        val effect = selectedEffectLive.value
            ?: return false
        val startMs = range.lower * effect.sourceDurationMs

        return (range.upper * effect.sourceDurationMs / 100f - startMs / 100f).roundToLong() >= config.minAudioDurationMs
    }

    fun isVolumeChanged() =
        effectRepository.getIntensity() != volume

    // Returns why a new clip can't be added at the current position, checked in this order: too
    // many tracks, too little video left, or no timeline row free for `minAudioDurationMs`. Null
    // means a clip can be added.
    override val currentAspect: AspectInfo?
        get() {
            val startMs = positionLive.value ?: 0
            return when {
                effects.size >= config.maxTracks -> MusicActionState.MaxTracksReached
                durationMs - startMs < config.minAudioDurationMs -> AspectRatio.DurationTooShort
                findOverlappingIndices(
                    effects,
                    startMs.toLong(),
                    config.minAudioDurationMs
                ).isEmpty() ->
                    ActionState.NoSpace

                else -> null
            }
        }

    // Clears only the in-memory list; the repository and the session files are unchanged.
    fun clearEffects() {
        setEffectListInternal(emptyList())
    }

    fun releaseTrackPicker(hostFragment: WeakReference<Fragment>) {
        musicTrackProvider.cancel(hostFragment)
    }

    fun seekMusicPlayer(position: Float) {
        player2.seek(position.roundToInt())
    }

    /**
     * @param progress Position inside the selected track, in percent.
     */
    fun setPlaybackProgress(progress: Float) {
        // Percent to milliseconds: 25% of a 200000 ms track gives 50000 ms. Without a selected
        // effect, the position becomes 0.
        val durationMs = selectedEffectLive.value?.sourceDurationMs ?: 0L
        position.value = (progress * durationMs / 100).roundToLong()
    }

    /**
     * @param contentRange Trimmed part of the selected track, in percent.
     */
    fun setTrimRange(contentRange: Range<Float>) {
        // The player gets the percent range; the stored range is in milliseconds. For a 100000 ms
        // source and range 20..50, the range is 20000..50000 and the trimmed length is 30000 ms.
        // The current fade is fitted to that length before it is sent to the player and stored.
        player2.setTrimRange(contentRange)
        val durationMs = selectedEffectLive.value?.sourceDurationMs ?: 0L
        val duration = durationMs.toFloat()
        val startMs = contentRange.lower * duration / 100
        val endMs = contentRange.upper * duration / 100
        trimRange.value = LongRange(startMs.toLong(), endMs.toLong())
        effectPlayerSettings.value?.let {
            val trimmedDurationMs = (endMs - startMs).toLong()
            val fit = it.fadeEffect.fitToDuration(trimmedDurationMs)
            player2.setFadeEffect(fit)
            effectParams.value = it.copy(fadeEffect = fit, playbackDuration = trimmedDurationMs)
        }
    }

    fun vibrateOnAction() {
        vibrate(config.musicEditorVibrateActionDurationMs)
    }

    // The recorder is released before the take is accepted; without a pending take, this only
    // returns to EDIT_MUSIC.
    fun applyVoiceRecording() {
        releaseVoiceRecorder()
        if (isPendingRecording()) {
            acceptPendingRecording()
        }
        setViewState(ViewState.EDIT_MUSIC)
    }

    fun fitEffectToVideo(effect: EditorMusicEffect): EditorMusicEffect {
        return trimToDuration(effect, durationMs)
    }

    fun createTrackPickerRequest(
        context: Context,
        action: TimelineEffectEditorAction
    ): UiRequestContract.RequestResult<TrackData>? {
        // Adding a track opens the picker on tracks and adding an effect opens it on effects; any
        // other action shows both.
        val mode = when (action) {
            is MusicEffectTimelineEditorAction.AddTrack -> PickerMode.TRACK
            is MusicEffectTimelineEditorAction.AddEffect -> PickerMode.EFFECT
            else -> PickerMode.ALL
        }
        val args = TrackPickerContract.createArgs(
            mode,
            pickedEffect?.let { toPickerTrack(it) },
            config.minAudioDurationMs
        )
        return musicTrackProvider.createRequest(context, args)
    }

    // Places the track at the current playhead in the nearest free row, or adds nothing if there
    // is none. Its timeline length is cut to the gap before the next clip in that row. It is added
    // and selected first, and the waveform is filled in with a second update.
    fun addTrack(track: TrackData) {
        viewModelScope.launch(AppDispatchers.defaultDispatcher) {
            val startMs = (positionLive.value ?: 0).toLong()
            val sourceMs = musicDataExtractor.getDuration(track.localUri)
            // Positional arguments: the field order of EditorMusicEffect has to match, so changing
            // that constructor needs this call updated.
            val trackEffect = EditorMusicEffect(ParcelUuid(UUID.randomUUID()), track.localUri, sourceMs, 0L, startMs, 1f, 0,
                track.localUri, sourceMs, null, FadeEffect.EMPTY, track.title, sourceMs, null, MusicEffectType.TRACK, track.artist)
            val timelineIndex = findNearestTimelineIndex(effects, startMs, trackEffect.sourceDurationMs)
                ?: return@launch
            val effect = trackEffect.copy(
                timelineIndex = timelineIndex,
                effectDurationMs = findNextEffectDistance(timelineIndex, startMs, trackEffect.sourceDurationMs)
            )
            pickedEffect = effect
            withContext(AppDispatchers.getMainDispatcher()) { addEffect(effect) }
            // Add waveform data
            val withWave = getMusicEffectWithWaveData(effect)
            withContext(AppDispatchers.getMainDispatcher()) { updateMusicEffect(withWave) }
        }
    }

    // The take's file and effect are deleted before the state goes back to START_VOICE_RECORDING;
    // the player is given `startPosition`.
    fun retakeVoiceRecording() {
        discardPendingRecording()
        getVideoPlayer()?.setRotation(startPosition)
        viewState.postValue(ViewState.START_VOICE_RECORDING)
    }

    fun resetToEditMusic() {
        viewState.postValue(ViewState.EDIT_MUSIC)
    }

    private val closeRequests = MutableLiveData<Event<Unit>>()

    fun getCloseRequestsLive(): LiveData<Event<Unit>> = closeRequests

    // Cancel while editing music asks to close the editor; in any recording or volume state it
    // drops the take and returns to EDIT_MUSIC.
    fun cancelRecording() {
        // Compares against `viewState`, not the mediated `overlayStates`, so a state just set with
        // postValue may not be seen yet.
        if (viewState.value == ViewState.EDIT_MUSIC) closeRequests.value = Event(Unit) else resetEditMusicState()
    }

    // Writes the list and video volume to the repository and the session JSON. It then deletes
    // files only for effects removed since the editor opened, keeping the file of the track held
    // by `audioTrackHolder`.
    fun saveChanges() {
        effectRepository.setEffectItems(effects)
        val sessionDir = sessionHelper.file
        val params = EffectParamsMapper.toMusicParams(effects)
        SessionJsonSerializer.setMusicEffects(sessionDir, params)
        SessionJsonSerializer.setVolume(sessionDir, effectRepository.getIntensity())
        val currentIds = effects.map { it.uuid }
        originalEffects.filter { !currentIds.contains(it.uuid) }.forEach { effect ->
            // The track shared with the camera screen keeps its files
            if (effect.sourceUri != audioTrackHolder.getTrack()?.localUri) {
                removeEffectFromSession(effect)
            }
        }
    }

    /**
     * @return Position inside the selected track as a fraction of its duration.
     */
    fun getPositionFraction(msPos: Long): Float {
        // Unlike the percent values elsewhere, this is a 0..1 fraction: 15000 ms in a 60000 ms
        // track gives 0.25. It returns 0 without a selection or for a zero-length source.
        val durationMs = selectedEffect?.sourceDurationMs?.toFloat() ?: 0f
        return if (durationMs > 0f) msPos / durationMs else 0f
    }

    // Turns a percent range into the source start and a duration. The timeline length is capped by
    // the next clip in the same row, and the fade and volume come from the trimmer settings. The
    // effect is fitted to the video length, then stored, selected and written to the repository.
    // For a 60000 ms source and range 10..40, the start is 6000 ms and the duration 18000 ms.
    fun applyTrim(range: Range<Float>) {
        val effect = selectedEffectLive.value ?: return
        val startMs = range.lower * effect.sourceDurationMs / 100
        val durationMs = (range.upper * effect.sourceDurationMs / 100 - startMs).roundToLong()
        val effectDurationMs = findNextEffectDistance(effect.timelineIndex, effect.startOnTimelineMs, durationMs)
        val fadeEffect = effectPlayerSettings.value?.fadeEffect ?: FadeEffect.EMPTY
        val trimmed = trimToDuration(
            effect.copy(
                startOnSourceMs = startMs.roundToLong(),
                volume = effectPlayerSettings.value?.volume ?: 1f,
                effectDurationMs = effectDurationMs,
                fadeEffect = fadeEffect
            ),
            this.durationMs
        )
        updateMusicEffect(trimmed)
        applyEffectSelection(trimmed)
        effectRepository.updateEffectItem(trimmed)
    }

    fun cancelRecordingJob() {
        recordingJob?.cancel()
    }

    // Also sets the equalizer list's checked item from the effect, so the list follows whichever
    // effect is selected.
    override fun applyEffectSelection(effect: EditorMusicEffect) {
        selectEffect(effect)
        equalizerEffectsHandler.showChecked(effect.equalizerEffect)
    }

    // Writes to the repository, which is what `isVolumeChanged` compares against `volume`.
    fun setVideoVolume(volume: Float) {
        effectRepository.setIntensity(volume)
        getVideoPlayer()?.setVolume(volume)
        volumeSource.value = volume
    }

    fun setViewState(viewState: ViewState) {
        this@MusicEditorViewModel.viewState.value = viewState
    }

    // Counts any change of volume, number of effects, or a pair that `isModified` reports as
    // different. Effects are compared by position, so the same effects in another order count as
    // changed.
    fun hasChanges(): Boolean {
        if (isVolumeChanged()) return true
        val effects = effects
        if (effects.size != originalEffects.size) return true
        return effects.asSequence().zip(originalEffects.asSequence()).any { (current, original) ->
            isModified(current, original)
        }
    }

    // Must run before volume edits, because this snapshot is what `discardChanges` restores.
    fun initVideoVolume() {
        volume = effectRepository.getIntensity()
        volumeSource.value = volume
    }

    // Only effects added in this session can be removed; those the editor was opened with stay.
    override fun canRemoveEffect(effect: EditorMusicEffect): Boolean =
        originalEffects.none { it.uuid == effect.uuid }

    override fun onCleared() {
        effectRepository.removeListListener(effectsState)
        releaseVoiceRecorder()
        super.onCleared()
    }

    // Restores the opening list and video volume, then deletes files of effects added in this
    // session.
    fun discardChanges() {
        effectRepository.setEffectItems(originalEffects)
        effectRepository.setIntensity(volume)
        getVideoPlayer()?.setVolume(volume)
        val originalIds = originalEffects.map { it.uuid }
        effects.filter { !originalIds.contains(it.uuid) }.forEach {
            removeEffectFromSession(it)
        }
    }

    // Refuses to record when less than `minVoiceRecordingMs` of video remains: at 28000 ms in a
    // 30000 ms video with a 3000 ms minimum, it raises RecordingTooShort.
    fun onRecordClick() {
        val startMs = positionLive.value ?: 0
        if (durationMs - startMs < config.minVoiceRecordingMs) {
            getMutableEvents().value = Event(MusicActionState.RecordingTooShort)
        } else {
            startVoiceRecording()
            setPlaying(true)
            recordingEvents.value = Event(RecordingState(canRecord = true, startMs = startMs))
        }
    }

    val recordingPermissionLive: LiveData<Event<RecordingState>>
        get() = recordingEvents

    // The state changes before the background stop runs, so the UI leaves recording at once.
    fun stopRecording() {
        setViewState(ViewState.STOP_VOICE_RECORDING)
        val startMs = positionLive.value ?: 0
        recordingEvents.value = Event(RecordingState(canRecord = false, startMs = startMs))
        stopVoiceRecording()
    }

    fun getTimelineActions(): List<ActionItem> =
        actionsProvider.provide().map { ActionItem(it, true) }

    // Voice takes also get the effects action; tracks and camera tracks only get edit and delete;
    // null or any other type gets no actions.
    fun getActionsFor(effect: EditorMusicEffect?): List<MusicEffectTimelineEditorAction> {

        return when (effect?.type) {
            MusicEffectType.VOICE -> {
                listOf(
                    MusicEffectTimelineEditorAction.Effects(),
                    MusicEffectTimelineEditorAction.Edit(),
                    MusicEffectTimelineEditorAction.Delete(),
                )
            }

            MusicEffectType.TRACK, MusicEffectType.CAMERA_TRACK -> {
                listOf(
                    MusicEffectTimelineEditorAction.Edit(),
                    MusicEffectTimelineEditorAction.Delete(),
                )
            }

            else -> {
                listOf()
            }
        }
    }

    // The effect is fitted to the video length first; the repository is written only when
    // `replaceEffect` found and replaced it, so effects no longer in the list are not brought
    // back.
    fun updateMusicEffect(effect: EditorMusicEffect): Boolean {
        val fitted = trimToDuration(effect, durationMs)
        val updated = replaceEffect(fitted)
        if (updated) {
            effectRepository.updateEffectItem(fitted)
        }
        return updated
    }

    fun getRecordingPermissionRequests(): LiveData<Event<Boolean>> = recordingPermissionRequests

    /**
     * @param start New fade-in duration.
     */
    fun setEffectStartOffset(start: Int) {
        // Without trimmer settings, the call is ignored.
        effectPlayerSettings.value?.let {
            val fit = it.fadeEffect.copy(fadeInDurationMs = start.toLong())
            effectParams.value = it.copy(fadeEffect = fit)
            player2.setFadeEffect(fit)
        }
    }

    // Sets the opening snapshot used by `hasChanges`, `discardChanges` and `canRemoveEffect`. It
    // then loads waveform data for each effect in turn, and writes each one only if it is still in
    // the list.
    override fun setMusicEffects(musicClips: List<TimelineEffect>) {
        val musicEffects = musicClips.filterIsInstance<EditorMusicEffect>()
        originalEffects = musicEffects
        setEffectListInternal(musicEffects)
        effectRepository.addListListener(effectsState)
        getVideoPlayer()?.setEffects(musicEffects)
        viewModelScope.launch(AppDispatchers.defaultDispatcher) {
            musicEffects.forEach {
                val withWave = getMusicEffectWithWaveData(it)
                withContext(AppDispatchers.getMainDispatcher()) { if (replaceEffect(withWave)) effectRepository.updateEffectItem(withWave) }
            }
        }
    }

    fun getConfirmationDialogProvider() = confirmationDialogProvider

    /**
     * @param start New fade-out duration.
     */
    fun setEffectTrimOffset(start: Int) {
        // Same as `setEffectStartOffset`, but for the fade-out length.
        effectPlayerSettings.value?.let {
            val fit = it.fadeEffect.copy(fadeOutDurationMs = start.toLong())
            effectParams.value = it.copy(fadeEffect = fit)
            player2.setFadeEffect(fit)
        }
    }

    fun getEditMusicPlayer(): MusicPlayer = player2

    // Changes only the trimmer preview; the effect gets the volume when `applyTrim` runs.
    fun setEffectVolume(volume: Float) {
        effectPlayerSettings.value?.let {
            effectParams.value = it.copy(volume = volume)
            player2.setVolume(volume)
        }
    }

    fun getEqualizerItems(): LiveData<List<EqualizerItem>> = equalizerItems

    fun getVolume() = volume

    // Throws ClassCastException for items that aren't EditorMusicEffect.
    fun isNewEffect(effect: MusicTimelineItem): Boolean = canRemoveEffect(effect as EditorMusicEffect)

    // For a 40000 ms track with a 2000 ms minimum, this gives 0.05. Tracks no longer than the
    // minimum give 0.
    fun getMinDurationFraction() =
        selectedEffectLive.value?.let { effect ->
            if (effect.sourceDurationMs > config.minAudioDurationMs) {
                config.minAudioDurationMs.toFloat() / effect.sourceDurationMs
            } else 0f
        } ?: 0f

    // A running recording is stopped before the base class handles the state change.
    override fun onStateChanged() {
        if (isVoiceRecording()) stopRecording()
        super.onStateChanged()
    }

    fun getConfig() = config

    fun getEffectParams(): MediatorLiveData<MusicTrimmerData> = effectPlayerSettings

    fun getTrimRange(): LiveData<LongRange> = trimRange

    fun getPositionLive2(): LiveData<Long> = position

    // Shifts each row index by the offset: row 5 with topOffset 3 becomes row 2.
    override fun buildTimeline(
        topOffset: Int,
        effects: List<EditorMusicEffect>
    ): List<EditorMusicEffect> =
        effects.map { it.copy(timelineIndex = it.timelineIndex - topOffset) }

    fun getTrackDataValidator() = trackDataValidator

    fun getTrimmerDurationFormatter() = trimmerDurationFormatter

    fun getVolumeLive(): LiveData<Float> = volumeSource

    fun isEditable(): Boolean = true
}
