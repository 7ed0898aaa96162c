package editor

import analytics.EffectsTracker
import android.content.Context
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.android.buildResourceUri
import app.media2.AutoSaveMode
import app.ui.Event
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.effects.Effect
import com.fenriro.sdk.veui.domain.SerializableEffectParams
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import com.fenriro.sdk.ve.domain.VideoRangeList
import effect.timed.TimedEffect
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import video2.PlaybackState
import video2.VideoPlayer

class EditorViewModel(
    private val context: Context,
    private val effectsRepository: TimedEffectsRepository,
    private val editorEffects: EditorEffects,
    private val musicEffectsRepository: MusicEffectsRepository,
    private val musicManager: MusicEffectManager,
    private val sessionHelper: TimedEffectsSessionHelper,
    private val draftRepository: DraftsRepository,
    private val effectsTracker: EffectsTracker?,
    private val videoPlayer: VideoPlayer?,
    private val autoSaveMode: AutoSaveMode,
    val effectManager: TimedEffectsManager,
    val isDraftSession: Boolean,
    playbackStates: Flow<PlaybackState>,
) : ViewModel() {

    sealed class ScreenState {
        object Closed : ScreenState()
        object Loading : ScreenState()
    }

    val seekPosition = MutableLiveData<Int>()

    val startPosition = MutableLiveData<Int>()

    private val screenState = MutableLiveData<ScreenState>()

    private var pendingRequestId: UUID? = null

    private var isEffectsRestored = false

    private var hasPendingChanges = false

    private val isDraftChanged: Boolean
        get() = draftRepository.hasChanges

    init {
        viewModelScope.launch {
            playbackStates.collect { state ->
                if (state == PlaybackState.FINISHED) {
                    // When playback finishes, the seek position returns to the start position, or
                    // to 0 if none has been set.
                    seekPosition.value = startPosition.value ?: 0
                }
                // A pending request is cancelled once playback goes idle or finishes, then cleared
                // so that it is never cancelled twice.
                if (state == PlaybackState.IDLE || state == PlaybackState.FINISHED) {
                    pendingRequestId?.let { releaseRequest(it) }
                    pendingRequestId = null
                }
            }
        }
    }

    /**
     * Emits once both the effects to restore and the loaded effects are available
     */
    private val effectsRestoredEvent = object : MediatorLiveData<Event<Unit>>() {
        // Restoring needs both the effects to restore and a first emission from the repository, in
        // either order. Each later repository emission re-runs the restore and replaces the
        // manager's effects again.
        private var effects: List<SerializableEffectParams>? = null
        private var isEffectsLoaded = false

        init {
            addSource(effectsRepository.effects) {
                isEffectsLoaded = true
                tryRestore()
            }
        }

        private fun tryRestore() {
            val effects = effects
            if (isEffectsLoaded && effects != null) {
                // Every entry must be a SerializableTimedEffectParams, or the cast throws
                // ClassCastException. Entries the manager cannot build are dropped and never
                // reported to the tracker.
                val timedEffects = effects.mapNotNull { params ->
                    createTimedEffect(params as SerializableTimedEffectParams)
                }
                timedEffects.forEach { effect ->
                    effectsTracker?.onEffectRestored(effect.info, effect.info.type)
                }
                effectManager.setEffects(timedEffects)
                value = Event(Unit)
            }
        }

        fun restore(effects: List<SerializableEffectParams>) {
            this.effects = effects
            tryRestore()
        }
    }

    private val maskEffectsListener = object : MaskEffectsListener {
        override fun onEffectInitialActivationStart() {
            viewModelScope.launch {
                // Loading is shown only 200 ms after activation starts, not at once.
                delay(200L)
                screenState.value = ScreenState.Loading
            }
        }
    }

    /**
     * Built once, on first access, in viewModelScope, so the job is cancelled with the view model.
     * Time effects carry type 2002.
     */
    private val timeEffectsAsync by lazy {
        viewModelScope.async {
            editorEffects.timeEffects.map { effect ->
                Effect(
                    title = context.getString(effect.nameRes),
                    typeId = 2002,
                    previewUri = buildResourceUri(context, effect.iconRes),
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
            editorEffects.visualEffects.map { effect ->
                Effect(
                    title = context.getString(effect.nameRes),
                    typeId = 2001,
                    previewUri = buildResourceUri(context, effect.iconRes),
                    provider = effect,
                    colorRes = effect.colorRes
                )
            }
        }
    }

    fun restoreEffects(effects: List<SerializableEffectParams>) {
        effectsRestoredEvent.restore(effects)
        // Keeps the mediator active until the first event is delivered
        effectsRestoredEvent.observeForever(object : Observer<Event<Unit>> {
            override fun onChanged(value: Event<Unit>) {
                effectsRestoredEvent.removeObserver(this)
            }
        })
    }

    fun clearCurrentSession() {
        viewModelScope.launch {
            isEffectsRestored = false
            if (hasPendingChanges) {
                discardPendingChanges()
            }
            // Camera tracks are kept aside before clearing and added back, so they outlive the
            // session reset.
            val cameraTracks = musicEffectsRepository.effects.filter { params ->
                params.type == MusicEffectType.CAMERA_TRACK
            }
            // The music manager is released only outside draft sessions.
            if (!isDraftSession) {
                musicManager.release()
            }
            musicEffectsRepository.clear()
            musicEffectsRepository.addAll(cameraTracks)
        }
    }

    fun closeDraft(shouldSave: Boolean) {
        viewModelScope.launch {
            val onClosed = {
                effectManager.reset()
                sessionHelper.clear()
                screenState.value = ScreenState.Closed
            }
            // The player's effects and ranges are emptied whether or not the draft is saved.
            videoPlayer?.setEffects(emptyList())
            videoPlayer?.setVideoRanges(emptyList())
            if (shouldSave) {
                // Saving and closing wait for the pending draft operations to complete.
                awaitPendingOperations {
                    saveDraft()
                    onClosed()
                }
            } else {
                onClosed()
            }
        }
    }

    fun exitEditor(ranges: VideoRangeList, onExit: (Boolean, Draft?) -> Unit) {
        if (isDraftSession) {
            checkUnsavedChanges { shouldSave ->
                awaitPendingOperations {
                    // The draft is saved only if it changed; otherwise the current draft is passed
                    // on as it is.
                    val draft = if (isDraftChanged) saveDraft() else currentDraft()
                    clearEffects(ranges)
                    onExit(shouldSave, draft)
                }
            }
        } else {
            checkUnsavedChanges { shouldSave ->
                awaitPendingOperations {
                    clearEffects(ranges)
                    // Outside a draft session no draft is passed on.
                    onExit(shouldSave, null)
                }
            }
        }
    }

    private fun checkUnsavedChanges(onResult: (Boolean) -> Unit) {
        val mode = autoSaveMode
        // Only a changed draft can report true, and only in ENABLED_ASK_IF_SAVE_NOT_EXPORT mode.
        // Every other branch reports false after the pending operations complete.
        when {
            isDraftChanged -> awaitPendingOperations {
                onResult(mode == AutoSaveMode.ENABLED_ASK_IF_SAVE_NOT_EXPORT)
            }
            hasPendingChanges -> awaitPendingOperations { onResult(false) }
            isEffectsRestored -> awaitPendingOperations { onResult(false) }
            isDraftSession -> awaitPendingOperations { onResult(false) }
            else -> awaitPendingOperations { onResult(false) }
        }
    }

    private fun sortTimedEffects(
        effects: List<SerializableTimedEffectParams>
    ): List<SerializableTimedEffectParams> =
        effects.sortedWith(
            compareBy(
                SerializableTimedEffectParams::type,
                SerializableTimedEffectParams::additionalInfo
            )
        )

    private fun sortByCreationTime(
        effects: List<SerializableFenneNorParams>,
        otherEffects: List<SerializableFenneNorParams>
    ): List<SerializableFenneNorParams> =
        effects.sortedBy { it.creationTimestampMs } + otherEffects.sortedBy { it.creationTimestampMs }

    private fun createTimedEffect(params: SerializableTimedEffectParams): TimedEffect? =
        effectManager.createEffect(params)

    private fun releaseRequest(id: UUID) {
        effectManager.cancel(id)
    }

    private fun discardPendingChanges() {
        draftRepository.discardChanges()
    }

    private fun awaitPendingOperations(action: () -> Unit) {
        draftRepository.awaitPendingOperations(action)
    }

    private fun saveDraft(): Draft = draftRepository.saveCurrentDraft()

    private fun currentDraft(): Draft = draftRepository.currentDraft

    private fun clearEffects(ranges: VideoRangeList) {
        effectManager.clear(ranges)
    }
}
