/*
 * Runs the music editing screen over a list of recorded video ranges passed in the arguments, with
 * the shared MusicEditorViewModel holding the editing state. setupTimeline wires the player
 * surface, timeline view, playback controls, voice-recording widgets and action list to view model
 * calls, and observeData subscribes to the view model's LiveData, one-shot events and thumbnail
 * flow and pushes the results back into those views. The view state observer chooses which layout
 * to show: main controls, recording mode, post-recording controls or the volume sheet. Views are
 * found through a per-view cache that onDestroyView clears. Leaving saves or discards through the
 * view model, releases the track picker and pops the back stack.
 */
package app.music.editor

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.editor.ConfirmationDialogType
import app.editor.TimelineItemRenderer
import effects.music.MusicTimelineItem as TimelineEffect
import aspect.AspectInfo as EditorError
import app.extensions.showSnackbarText
import app.extensions.toMediator
import app.media.gallery.PlaybackController as TimerAnimationProvider
import app.media.gallery.TrackValidationResult
import timeline.EffectEditorActionsAdapter as EffectsAdapter
import app.music.R
import actions.ActionState
import timelineui.AspectRatio
import models.MusicActionState as MusicEditorError
import app.music.editor.MusicEditorViewModel.ViewState as EditorState
import video2.PlayerEvent
import app.timeline.gesture.SelectionMode
import app.timeline.gesture.DragMode as TimelineActionType
import app.ui.BaseFragment
import app.ui.OnTrackSelectedListener
import app.ui.UiRequestContract
import app.android.toErrorMessage
import videorange.calculateDuration
import com.fenriro.android.sdk.ve.timeline.domain.TimelineEffectEditorAction
import com.fenriro.android.sdk.ve.timeline.music.data.MusicEffectTimelineEditorAction
import com.fenriro.android.sdk.ve.timeline.music.widget.VoiceRecordingButton
import com.fenriro.android.sdk.ve.timeline.music.widget.VoiceRecordingControllerView
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.ui.PlaybackControllerView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineContainerView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineVideoContainerView
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.qualifier.named
import java.lang.ref.WeakReference
import kotlin.LazyThreadSafetyMode
import kotlin.lazy
import kotlin.math.roundToInt

/**
 * Editor screen for music effects, voice recordings and video volume
 * on the timeline of the recorded video ranges.
 */
class MusicEditorFragment : BaseFragment(),
    OnTrackSelectedListener,
    EditVolumeBottomSheet.Callback
{
    override val layoutId = R.layout.fragment_music_editor

    // Koin's sharedViewModel scopes the view model to the host activity, so its state is not tied
    // to this fragment's view and can be shared with the bottom sheets it opens.
    private val viewModel: MusicEditorViewModel by sharedViewModel()

    // Read lazily from the arguments and throws if newInstance was not used to build the fragment.
    // LazyThreadSafetyMode.NONE skips locking, so this must only be read from one thread; here
    // that is the main thread in lifecycle and view callbacks.
    private val videoRanges by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<VideoRangeList>(EXTRA_VIDEO_RANGES)
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
    }

    // Registered as a field initializer because result launchers must be registered before the
    // fragment is started. A denied permission leaves the editor unchanged, and a grant starts
    // recording the same way as the already-granted path in effectsAdapter.
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            viewModel.beginVoiceRecording()
        }
    }

    private fun showResetEffectsDialog() {
        // Only the positive button has an action here: it drops all pending changes and then
        // closes the editor.
        viewModel.getConfirmationDialogProvider().show(
            contextRef = WeakReference(requireContext()),
            fragmentManager = childFragmentManager,
            alertType = ConfirmationDialogType.RESET_EFFECTS,
            doOnPositive = {
                viewModel.discardChanges()
                closeEditor()
            },
        )
    }

    private val playbackCallback = object : PlaybackControllerView.Callback {
        // The order matters: any pending voice recording is applied first, so saveChanges includes
        // it, and only then is the editor closed.
        override fun onDoneClick() {
            viewModel.applyVoiceRecording(); viewModel.saveChanges()
            closeEditor()
        }

        override fun onPlayClick() {
            viewModel.togglePlaying()
        }

        override fun cancel() {
            // Uses the same view model call as a back press, so the cancel button and the system
            // back button behave alike.
            viewModel.cancelRecording()
        }
    }

    private val voiceRecordingCallback = object : VoiceRecordingButton.Callback {
        // The recording button does not start or stop capture itself; both signals go to the view
        // model, which reports back through view state and recordingPermissionLive.
        override fun onRecordingFinished() {
            viewModel.onRecordClick()
        }

        override fun onRecordingStopRequested() {
            viewModel.stopRecording()
        }
    }

    private val voiceRecordingControllerCallback = object : VoiceRecordingControllerView.Callback {
        override fun onDone() {
            viewModel.applyVoiceRecording()
        }

        override fun cancel() {
            viewModel.cancelRecording()
        }

        // Reset discards the current take so a new recording can be made.
        override fun reset() {
            viewModel.retakeVoiceRecording()
        }
    }

    private val effectsAdapter by lazy(LazyThreadSafetyMode.NONE) {
        // Dispatches each action button. Add-effect and add-track go through validateAspect first
        // and, if it passes, through handleTimelineAction. Add-voice-recording starts at once when
        // RECORD_AUDIO is held; otherwise it asks for it and permissionLauncher starts on grant.
        // Edit and Effects open their bottom sheets, and Delete removes the selected effect. Any
        // other action type is ignored.
        EffectsAdapter(viewModel.getTimelineActions()) { editorAction ->
            if (editorAction is MusicEffectTimelineEditorAction.AddEffect ||
                editorAction is MusicEffectTimelineEditorAction.AddTrack
            ) {
                if (viewModel.validateAspect()) {
                    handleTimelineAction(editorAction)
                }
            } else if (editorAction is MusicEffectTimelineEditorAction.AddVoiceRecording) {
                val context = requireContext()
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    viewModel.beginVoiceRecording()
                } else {
                    permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
            } else if (editorAction is MusicEffectTimelineEditorAction.Edit) {
                EditMusicTrackFragment.newInstance().show(childFragmentManager, "EditTrackBottomSheet")
            } else if (editorAction is MusicEffectTimelineEditorAction.Effects) {
                EqualizerEffectsBottomSheet.newInstance().show(childFragmentManager, "EditEqualizerEffectsBottomSheet")
            } else if (editorAction is MusicEffectTimelineEditorAction.Delete) {
                viewModel.removeSelectedEffect()
            }
        }
    }

    // Enabled from creation, so back presses reach cancelRecording instead of popping the
    // fragment. Closing then depends on the view model posting a close request.
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            viewModel.cancelRecording()
        }
    }

    // The casted lookup throws if the view is missing, so this is only safe to read while the view
    // exists.
    override val insetsTargets: Sequence<View>
        get() = sequenceOf(findViewCached(R.id.contentLayout) as ConstraintLayout)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Passing the fragment as lifecycle owner makes the callback active only while the
        // fragment is started and removes it when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The player is bound to the surface holder and a copy of the range list before the
        // timeline is set up, so seeks and thumbnail loads from the timeline have a player to act
        // on.
        viewModel.attachPlayer(
            (findViewCached(R.id.timelineEffectEditorSurfaceView) as SurfaceView).holder,
            videoRanges.data.toList()
        )
        setupTimeline()
        observeData()
    }

    override fun onPause() {
        // Stops the recording timer animation so it does not keep running while the screen is not
        // in the foreground.
        super.onPause()
        (findViewCached(R.id.voiceRecordingButton) as VoiceRecordingButton).cancelTimerAnimation()
    }

    override fun onStop() {
        super.onStop()
        // Playback is reset on every stop, so returning to the screen resumes from a reset player,
        // not mid-playback.
        viewModel.resetPlayback()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The surface is detached before the player, and the cache is cleared last, because the
        // cached views belong to the destroyed hierarchy and must not be reused when a new view is
        // created.
        viewModel.detachSurface((findViewCached(R.id.timelineEffectEditorSurfaceView) as SurfaceView).holder)
        viewModel.detachPlayer()
        clearViewCache()
    }

    override fun onVolumeSheetDismissed() {
        // Returning to EDIT_MUSIC makes the view state observer show the main controls again.
        viewModel.setViewState(EditorState.EDIT_MUSIC)
    }

    override fun onTrackSelected(data: TrackData?) {
        // A null selection falls through to applyTrack, which ignores it. A non-null track is
        // first checked against the configured minimum audio duration; a rejected track shows a
        // snackbar only when the result maps to a message, and is otherwise dropped silently.
        if (null != data) {
            val validationResult = viewModel.getTrackDataValidator().validate(
                data.localUri,
                viewModel.getConfig().minAudioDurationMs,
            )

            if (validationResult != TrackValidationResult.ACCEPTABLE) {
                validationResult.toErrorMessage(requireContext())?.also { message ->
                    (findViewCached(R.id.effectEditorParentView) as CoordinatorLayout).showSnackbarText(message)
                }
            } else {
                applyTrack(data)
            }
        } else {
            applyTrack(data)
        }
    }

    override fun onVolumeChanged(volume: Int) {
        // The sheet reports whole percent while the view model takes a fraction, so 75 becomes
        // 0.75.
        viewModel.setVideoVolume(volume * 1f / 100f)
    }

    private fun applyTrack(data: TrackData?) {
        if (null != data) {
            viewModel.addTrack(data)
        }
    }

    private fun closeEditor() {
        // Releases the picker registered for this fragment before popping the back stack, so the
        // picker does not keep a callback into a fragment that is leaving.
        viewModel.releaseTrackPicker(WeakReference(this))
        parentFragmentManager.popBackStack()
    }

    private fun setupTimeline() {
        // Koin's inject is lazy, so the named provider is resolved only on its first read, when it
        // is handed to the recording button.
        val timerAnimationProvider: TimerAnimationProvider by inject(
            named("voiceRecordTimerAnimationProvider")
        )

        val voiceRecordingButton = findViewCached(R.id.voiceRecordingButton) as VoiceRecordingButton
        voiceRecordingButton.setTimerAnimationProvider(timerAnimationProvider)
        val timelineView = findViewCached(R.id.timelineEffectEditorVideoTimelineView) as TimelineContainerView
        timelineView.setVideoRanges(videoRanges.data)

        val timelineActionCallback = object : TimelineContainerView.TimelineActionCallback {
            override fun onPositionUpdated(position: Long, pausable: Boolean, finishTouch: Boolean) {
                // The timeline reports position as Long; it is narrowed to Int for seekTo, with
                // the pausable and finishTouch flags passed through unchanged.
                viewModel.seekTo(position.toInt(), pausable, finishTouch)
            }

            override fun onRangeSelected(range: VideoRecordRange?) {
                // A null range is ignored; selecting any range switches to the video volume editor
                // through view state.
                if (range != null) viewModel.setViewState(EditorState.EDIT_VIDEO_VOLUME)
            }
            override fun onThumbParamsChanged(thumbParams: TimelineVideoContainerView.ThumbParams) {
                viewModel.loadThumbnails(thumbParams, videoRanges.data)
            }
            override fun onEffectSelected(effect: TimelineEffect?) {
                // The safe cast turns any effect that is not an EditorMusicEffect into null, which
                // the view model receives as no selection.
                viewModel.onEffectClicked(effect as? EditorMusicEffect)
            }
            override fun onEffectRemoved(effect: TimelineEffect) {
                // Unlike onEffectSelected, this cast is unchecked, so it throws for an effect of
                // any other type.
                viewModel.deleteEffect(effect as EditorMusicEffect)
            }
            override fun onActionStarted(action: TimelineActionType) {
                viewModel.setPlaying(false)
            }
            // Fixed timeline policies for this screen: effects are never locked, zooming and
            // dragging are off, and the minimum effect length comes from the same config value
            // used to validate picked tracks.
            override fun onEffectDragState(isDragging: Boolean) {}
            override fun isEffectLocked(): Boolean = false
            override fun isZoomEnabled(): Boolean = false
            override fun getEffectMinDurationMs(): Long = viewModel.getConfig().minAudioDurationMs
            override fun canDragEffects(): Boolean = false
            override fun formatTimeLabel(durationMs: Long): String =
                viewModel.timelineDurationFormatter.format(durationMs)
            override fun prepareEffect(effect: TimelineEffect): TimelineEffect =
                viewModel.fitEffectToVideo(effect as EditorMusicEffect)
            override fun onEffectTapped(effect: TimelineEffect): Boolean = true
            override fun getAspectRatio(): Float = viewModel.aspectRatioValue
        }
        timelineView.actionCallback = timelineActionCallback

        val timelineProvider: TimelineItemRenderer by inject(
            named("musicEffectTimelineViewProvider")
        )

        timelineView.setTimelineViewProvider(timelineProvider)

        // The timeline count and duration label are set from the view model and ranges before any
        // effects arrive from effectsLive.
        timelineView.setTimelineCount(viewModel.maxTimelineIndex)
        timelineView.setVolumeVisible(true)
        timelineView.setDurationLabel(calculateDuration(videoRanges.data))

        val playbackView = findViewCached(R.id.playbackView) as PlaybackControllerView
        playbackView.callback = playbackCallback
        voiceRecordingButton.callback = voiceRecordingCallback

        (findViewCached(R.id.voiceRecordingControllerView) as VoiceRecordingControllerView).callback = voiceRecordingControllerCallback

        (findViewCached(R.id.actionsRecyclerView) as RecyclerView).adapter = effectsAdapter

        // Called last, after every callback and the adapter are in place, so the initial
        // EDIT_MUSIC state finds fully wired controls.
        viewModel.resetToEditMusic()
    }

    private fun observeData() {
        // Mirrors playback state onto the play button, so pausing from anywhere in the view model
        // updates it.
        viewModel.playingLive.toMediator().observeWith(viewLifecycleOwner) {
            (findViewCached(R.id.playbackView) as PlaybackControllerView).setPlayButtonActivated(it)
        }
        // Events are unwrapped so that each one is handled only once
        viewModel.playbackErrorLive.observe(viewLifecycleOwner, Observer { event ->
            event?.getContentIfNotHandled()?.let { errorEvent ->
                val errorName = when (errorEvent) {
                    is PlayerEvent.EmptyEvent -> getString(R.string.error_playback_empty)
                    is PlayerEvent.ErrorEvent -> getString(R.string.error_playback)
                    is PlayerEvent.Effects -> getString(R.string.error_playback)
                }
                (findViewCached(R.id.effectEditorParentView) as CoordinatorLayout).showSnackbarText(errorName)
            }
        })
        // States not listed here leave the layout as it is.
        viewModel.getViewState().toMediator().observeWith(viewLifecycleOwner) { state ->
            when (state) {
                EditorState.EDIT_MUSIC -> {
                    showMainControls()
                }

                EditorState.STOP_VOICE_RECORDING -> {
                    showVoiceRecordingControls()
                }

                EditorState.START_VOICE_RECORDING -> {
                    showVoiceRecordingMode()
                }

                EditorState.EDIT_VIDEO_VOLUME -> {
                    showVolumeEditor()
                }

                else -> {}
            }
        }
        // Keeps the timeline cursor in step with the player position reported by the view model.
        viewModel.positionLive.toMediator().observeWith(viewLifecycleOwner) {
            (findViewCached(R.id.timelineEffectEditorVideoTimelineView) as TimelineContainerView).setPlayerPosition(it.toLong())
        }

        // Null thumbnail metadata is skipped, leaving the previous value on the timeline.
        viewModel.metaLive.toMediator().observeWith(viewLifecycleOwner) { thumbsMeta ->
            thumbsMeta?.also {
                (findViewCached(R.id.timelineEffectEditorVideoTimelineView) as TimelineContainerView).setThumbsMeta(thumbsMeta)
            }
        }

        // launchWhenStarted suspends collection while the view lifecycle is below STARTED and
        // resumes it afterwards, so thumbnails are not pushed into a stopped view.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.thumbsFlow.collect { thumbs ->
                (findViewCached(R.id.timelineEffectEditorVideoTimelineView) as TimelineContainerView).setThumbs(thumbs)
            }
        }

        // Each close request is handled once: with unsaved changes the user must confirm a reset,
        // otherwise the editor closes directly.
        viewModel.getCloseRequestsLive().observe(viewLifecycleOwner, Observer { event ->
            event?.getContentIfNotHandled()?.let {
                if (viewModel.hasChanges()) {
                    showResetEffectsDialog()
                } else {
                    closeEditor()
                }
            }
        })

        viewModel.recordingPermissionLive.observe(viewLifecycleOwner, Observer { event ->
            event?.getContentIfNotHandled()?.let { state ->
                (findViewCached(R.id.voiceRecordingButton) as VoiceRecordingButton).updateRecordingState(state.canRecord)
                // The same startMs value marks the start of the recording span when recording is
                // allowed and its end when it is not.
                val timelineView = findViewCached(R.id.timelineEffectEditorVideoTimelineView) as TimelineContainerView
                if (state.canRecord) {
                    timelineView.setSingleStartTime(state.startMs)
                } else {
                    timelineView.setSingleEndTime(state.startMs)
                }
            }
        })
        viewModel.effectsLive.toMediator().observeWith(viewLifecycleOwner) { trackList ->
            (findViewCached(R.id.timelineEffectEditorVideoTimelineView) as TimelineContainerView).setEffectsList(trackList)
            // The adapter uses this flag and the selection flag below to decide which actions it
            // offers.
            effectsAdapter.setHasEffects(trackList.isNotEmpty())
        }
        viewModel.selectedEffectLive.observe(viewLifecycleOwner) {
            (findViewCached(R.id.timelineEffectEditorVideoTimelineView) as TimelineContainerView).setSelectedEffect(it)
            effectsAdapter.setHasSelectedEffect(it != null)
        }
        viewModel.canSeekLive.toMediator().observeWith(viewLifecycleOwner) {
            // While seeking is not allowed, the action buttons are disabled.
            effectsAdapter.setActionsEnabled(it)
        }

        // Both error streams are one-shot events and share showEditorError, so the same error
        // shows the same snackbar whichever stream sends it.
        viewModel.events.observe(viewLifecycleOwner, Observer { event ->
            event?.getContentIfNotHandled()?.let { error ->
                showEditorError(error)
            }
        })
        viewModel.getMusicEventsLive().observe(viewLifecycleOwner, Observer { event ->
            event?.getContentIfNotHandled()?.let { error -> showEditorError(error) }
        })

        // The fraction is truncated for the label, so 0.756 is shown as 75 percent.
        viewModel.getVolumeLive().toMediator().observeWith(viewLifecycleOwner) {
            (findViewCached(R.id.timelineEffectEditorVideoTimelineView) as TimelineContainerView)
                .setVideoVolumeString(getString(R.string.edit_volume_percent, (it * 100).toInt()))
        }
    }

    private fun handleTimelineAction(action: TimelineEffectEditorAction) {
        // Playback is paused before the picker request is built. A RequestUi result launches an
        // external picker with onTrackSelected as its callback, Content delivers a track straight
        // away, and null does nothing.
        viewModel.setPlaying(false)
        val result = viewModel.createTrackPickerRequest(requireContext(), action)
        when (result) {
            is UiRequestContract.RequestResult.RequestUi -> viewModel.pickTrack(WeakReference(this), result.intent, ::onTrackSelected)
            is UiRequestContract.RequestResult.Content -> onTrackSelected(result.content)
            null -> {}
        }
    }

    private fun showMainControls() {
        (findViewCached(R.id.playbackView) as PlaybackControllerView).apply {
            // Restores everything the recording layouts hid: the playback bar, action buttons,
            // alpha, touch input and multi-selection on the timeline.
            visibility = View.VISIBLE
            setPlayButtonVisible(true)
            setCancelDoneVisible(true)
            animate().alpha(1f)
        }

        (findViewCached(R.id.voiceRecordingControllerView) as VoiceRecordingControllerView).apply {
            visibility = View.GONE
        }

        (findViewCached(R.id.timelineEffectEditorActionButtonsContainer) as FrameLayout).apply {
            visibility = View.VISIBLE
        }
        (findViewCached(R.id.actionsRecyclerView) as RecyclerView).apply {
            animate().alpha(1f)
        }
        // Re-enables actions that canSeekLive may have disabled during recording.
        effectsAdapter.setActionsEnabled(true)

        (findViewCached(R.id.voiceRecordingButton) as VoiceRecordingButton).apply { this.updateRecordingState(false) }
        (findViewCached(R.id.timelineEffectEditorVoiceRecordingContainer) as FrameLayout).apply { visibility = View.GONE }
        (findViewCached(R.id.timelineEffectEditorVideoTimelineView) as TimelineContainerView).apply {
            setEnabledTouch(true)
            animate().alpha(1f)
            mode = SelectionMode.MULTI
        }
    }

    private fun showVoiceRecordingControls() {
        (findViewCached(R.id.voiceRecordingControllerView) as VoiceRecordingControllerView).apply {
            visibility = View.VISIBLE
            setDoneButtonVisible(true)
            setResetButtonVisible(true)
        }

        (findViewCached(R.id.playbackView) as PlaybackControllerView).apply {
            setPlayButtonVisible(true)
        }

        (findViewCached(R.id.timelineEffectEditorVoiceRecordingContainer) as FrameLayout).apply { visibility = View.INVISIBLE }
        (findViewCached(R.id.timelineEffectEditorVideoTimelineView) as TimelineContainerView).apply {
            setEnabledTouch(false)
        }
    }

    private fun showVolumeEditor() {
        // Falls back to the view model's stored volume when the LiveData has no value yet. Here
        // the fraction is rounded, not truncated as in the timeline label, so 0.756 opens the
        // sheet at 76.
        val volume = viewModel.getVolumeLive().value ?: viewModel.getVolume()
        EditVolumeBottomSheet.newInstance((volume * 100).roundToInt())
            .show(childFragmentManager, "EditVolumeBottomSheet")
    }

    private fun showVoiceRecordingMode() {
        (findViewCached(R.id.playbackView) as PlaybackControllerView).apply {
            setPlayButtonVisible(false)
            setCancelDoneVisible(false)
        }
        (findViewCached(R.id.timelineEffectEditorActionButtonsContainer) as FrameLayout).apply {
            visibility = View.GONE
        }

        (findViewCached(R.id.voiceRecordingControllerView) as VoiceRecordingControllerView).apply {
            visibility = View.VISIBLE
            setDoneButtonVisible(false)
            setResetButtonVisible(false)
        }

        (findViewCached(R.id.timelineEffectEditorVoiceRecordingContainer) as FrameLayout).apply { visibility = View.VISIBLE }
        (findViewCached(R.id.timelineEffectEditorVideoTimelineView) as TimelineContainerView).apply {
            setEnabledTouch(false)
            resetSingleTimeline()
            mode = SelectionMode.SINGLE
        }
    }

    private fun showEditorError(error: EditorError) {
        // Any error not matched here yields an empty message, and a snackbar is still shown with
        // it.
        val message = when (error) {
            ActionState.NoSpace ->
                getString(R.string.error_track_no_space)
            // The configured minimum is divided by 1000 for display, so 2000 is shown as 2.0.
            AspectRatio.DurationTooShort ->
                getString(R.string.error_track_duration, viewModel.getConfig().minAudioDurationMs / 1000f)
            MusicEditorError.MaxTracksReached ->
                getString(R.string.error_max_effects, viewModel.getConfig().maxTracks)
            MusicEditorError.RecordingFailed ->
                getString(R.string.error_track_failed)
            MusicEditorError.RecordingTooShort ->
                getString(R.string.error_recording_limit, viewModel.getConfig().minVoiceRecordingMs / 1000f)
            else -> ""
        }

        (findViewCached(R.id.effectEditorParentView) as CoordinatorLayout).showSnackbarText(message)
    }

    // Maps view ids to views of the current view hierarchy; cleared in onDestroyView.
    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    // Only found views are cached, so a missing id is looked up again on every call. Before the
    // view exists, or after it is destroyed, this returns null, and the casting callers then
    // throw.
    fun findViewCached(id: Int): View? {
        var view = viewCache[id]
        if (view != null) {
            return view
        }
        view = getView()?.findViewById(id)
        if (view != null) {
            viewCache[id] = view
        }
        return view
    }

    private fun clearViewCache() {
        viewCache.clear()
    }

    companion object {
        private const val EXTRA_VIDEO_RANGES = "EXTRA_VIDEO_RANGES"

        /**
         * The only supported way to create the fragment, since videoRanges throws when the
         * argument is missing.
         */
        fun newInstance(videoRanges: VideoRangeList): MusicEditorFragment = MusicEditorFragment().apply {
            arguments = bundleOf(
                EXTRA_VIDEO_RANGES to videoRanges,
            )
        }
    }
}
