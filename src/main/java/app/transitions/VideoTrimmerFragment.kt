/*
 * Runs the screen where the user trims, splits, reorders and previews a list of video ranges, and
 * picks an aspect ratio and transitions for them. onViewCreated reads the fragment arguments and
 * passes them to VideoTrimmerViewModel. After that the fragment forwards input from the timeline,
 * the single trimmer, the buttons and three adapters to the view model, and observeData pushes its
 * state back into the views. The host is resolved in onAttach from the parent fragment or the
 * context. It receives the done, cancel and add-finished calls and the URIs picked for import. The
 * view work must run in this order: view model setup, trimmer wiring, player init on the surface
 * holder, then observers; binding exists only between onCreateView and onDestroyView.
 */
package app.transitions

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.util.Range
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.core.view.marginBottom
import androidx.core.view.marginStart
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import app.R
import app.format.RoundedDurationFormatter
import app.android.runWhenFragmentAtState as runWhenAtLeast
import app.databinding.TrimmerBinding
import app.editor.ConfirmationDialogType
import app.effects.VideoLoadObserver as TrimResultObserver
import app.extensions.storagePermissions as MEDIA_ALL_REQUIRED_PERMS
import app.extensions.hasPermissions
import app.extensions.getResourceIdFromAttr as resolveResourceId
import app.extensions.setThrottledClickListener as setOnThrottledClickListener
import app.extensions.showSnackbarRes as showSnackbar
import app.extensions.showSnackbarText as showSnackbar
import app.extensions.showToastText as showToast
import app.extensions.toMediator as toObservableLiveData
import app.extensions.visibility as visibleOrGone
import app.extensions.visibilityInvisible as visibleOrInvisible
import app.media2.ImageLoader
import app.media2.MediaRequestMode
import transition.TransitionData
import app.theme.resolveBooleanAttr
import app.timeline.gesture.SelectionMode
import app.timeline.gesture.DragMode
import app.editor.TimelineTool
import app.ui.ActionListener2
import app.ui.BaseFragment
import app.ui.BooleanListener
import app.ui.UiRequestContract
import video2.PlayerEvent
import app.media.gallery.UriBatchListener
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.veui.data.aspect.AspectSettings
import com.fenriro.sdk.veui.ui.widget.TrimmerView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineContainerView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineVideoContainerView
import java.lang.ref.WeakReference
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

/**
 * Screen for trimming, splitting and reordering the selected videos
 * and for choosing their aspect ratio and transitions.
 */
class VideoTrimmerFragment :
    BaseFragment(),
    BooleanListener {

    /**
     * Builds the fragment with its arguments; the string keys must match the ones read back by
     * onViewCreated and the lazy trackData and aspectSettings properties.
     */
    companion object {
        fun newInstance(
            videoRangeList: VideoRangeList,
            musicTrack: TrackData?,
            sessionWasRestored: Boolean,
            aspectSettings: AspectSettings? = null
        ): VideoTrimmerFragment = VideoTrimmerFragment().apply {
            // Each object here is read back with getParcelable, so it must be Parcelable; a null
            // musicTrack or aspectSettings is stored as null and read back as null.
            arguments = bundleOf(
                "EXTRA_VIDEO_LIST" to videoRangeList,
                "EXTRA_TRACK_DATA" to musicTrack,
                "EXTRA_SESSION_WAS_RESTORED" to sessionWasRestored,
                "EXTRA_ASPECT_SETTINGS" to aspectSettings
            )
        }
    }

    /**
     * Implemented by the parent fragment or the host context, as resolved in onAttach; onAction2
     * from ActionListener2 is called when media permissions are missing on an add-video click.
     */
    interface ActionCallback : ActionListener2 {
        /**
         * Called with the resulting videos once trimming has finished
         */
        fun onTrimmerDone(videos: List<VideoRecordRange>, trackData: TrackData?)

        /**
         * Called when the cancel button is clicked
         */
        fun onTrimmerCancel()

        /**
         * Called when adding new videos has finished
         */
        fun onAddVideosFinished()
    }

    override val layoutId: Int = R.layout.fragment_video_trimmer

    /**
     * Built on every read and goes through requireBinding, so reading it while no view exists
     * throws.
     */
    override val insetsTargets: Sequence<View> get() = sequenceOf(requireBinding().trimmerInsetsContainer)

    /**
     * Set in onAttach and cleared in onDetach; every call goes through ?., so calls made while
     * detached are dropped silently.
     */
    private var actionCallback: ActionCallback? = null
    /**
     * Same lifetime as actionCallback; receives the URIs chosen in importMedia.
     */
    private var galleryResultHandler: UriBatchListener? = null
    /**
     * Theme-driven gate for the play button, combined with the requested visibility in
     * updatePlayButtonVisibility.
     */
    private var trimPlayEnabled: Boolean = false
    /**
     * Read from the arguments on first access and cached; LazyThreadSafetyMode.NONE does no
     * locking, so the first access must not race across threads.
     */
    private val trackData: TrackData? by lazy(LazyThreadSafetyMode.NONE) { requireArguments().getParcelable<TrackData>("EXTRA_TRACK_DATA") }
    private val aspectSettings: AspectSettings? by lazy(LazyThreadSafetyMode.NONE) { requireArguments().getParcelable<AspectSettings>("EXTRA_ASPECT_SETTINGS") }

    /**
     * Assigned in onCreateView and nulled at the end of onDestroyView; callbacks that may arrive
     * later use binding?. instead of requireBinding, which would throw.
     */
    private var binding: TrimmerBinding? = null

    private fun requireBinding(): TrimmerBinding = requireNotNull(binding)

    private val viewModel: VideoTrimmerViewModel by viewModel()

    /**
     * Created with the fragment and kept across view re-creation; onDestroyView detaches it from
     * its RecyclerView. Playback is paused before the new aspect is applied.
     */
    private val aspectsAdapter: AspectSettingsAdapter =
        AspectSettingsAdapter(
            onSettingsClicked = { item ->
                viewModel.pause()
                viewModel.selectAspect(item)
            }
        )

    private val transitionsAdapter: TransitionsAdapter =
        TransitionsAdapter(
            onTransitionSelected = { provider ->
                viewModel.selectTransitionEffect(provider)
            }
        )

    private val actionsAdapter: ActionsAdapter =
        ActionsAdapter(
            onActionClicked = { action ->
                viewModel.onTimelineAction(action)
            }
        )

    /**
     * Only pauses playback; no selection or session state is touched.
     */
    fun reset() = viewModel.pause()

    fun getActionCallback() = actionCallback

    /**
     * Registered in onAttach. When handleBackPress does not consume the press, the callback
     * disables itself before re-dispatching to the activity, because an enabled callback would
     * receive that same press again.
     */
    private val backPressCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            val handled = handleBackPress()
            if (!handled){
                isEnabled = false
                activity?.onBackPressed()
            }
        }
    }

    private val trimmerListener = object : TrimmerView.ActionCallback {
        override fun onThumbParamsChanged(thumbParams: TrimmerView.ThumbParams) {
            viewModel.setTrimmerThumbsParams(thumbParams)
        }

        // The floating time label is positioned before the new range goes to the view model; force
        // is passed through unchanged.
        override fun onPositionChanged(position: Range<Long>, playerPositionMs: Long, force: Boolean) {
            updateCurrentTimeLabel(position)
            viewModel.applyTrimRange(position, playerPositionMs, true, force)
        }
    }

    /**
     * Converts a thumb time to a screen x. Example: lower = 2000 ms, sourceDurationMs = 10000,
     * imageAreaWidth = 500, marginStart = 16 and imageAreaStart = 24 give 2000 / 10000 * 500 + 16
     * + 24 = 140, and a 60 px wide label gets x = 110, centred on the thumb. toFloat avoids
     * integer division.
     */
    private fun updateCurrentTimeLabel(range: Range<Long>) {
        // 1 and 2 are the modes in which the left or the right thumb is moved
        val value = when (requireBinding().singleTrimmerView.mode) {
            1 -> range.lower
            2 -> range.upper
            else -> null
        }

        if (value != null) {
            // Returns from the whole function, so the visibility update at the end is skipped and
            // the label keeps its previous state.
            val selectedRange = viewModel.activeVideoRecordRange ?: return

            val timeX = value.toFloat() / selectedRange.sourceDurationMs * requireBinding().singleTrimmerView.imageAreaWidth +
                requireBinding().singleTrimmerView.marginStart +
                requireBinding().singleTrimmerView.imageAreaStart
            // apply time label position
            with(requireBinding().singleTrimmerCurrentTimeView) {
                x = timeX - width / 2
                // Places the label above the trimmer, offset by the label's own bottom margin.
                y = requireBinding().singleTrimmerView.y - marginBottom
                text = viewModel.timelineDurationFormatter.format(value)
            }
        }

        // The label is visible only while one of the two thumb modes is active.
        requireBinding().singleTrimmerCurrentTimeView.isVisible = value != null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("VEFragmentsFlow", "VideoTrimmerFragment - onViewCreated")

        // requireNotNull throws IllegalArgumentException with this message when the list argument
        // is absent.
        val videoList = requireNotNull(requireArguments().getParcelable<VideoRangeList>("EXTRA_VIDEO_LIST")) {
            "'parcelable' data must be set!"
        }
        // The restore flag defaults to false when the argument is missing.
        viewModel.setup(
            videoList.data,
            requireArguments().getBoolean("EXTRA_SESSION_WAS_RESTORED", false),
            aspectSettings
        )
        setupTrimmer()
        // The player needs the surface holder, so this must follow view creation; observers attach
        // only afterwards.
        viewModel.initPlayer(requireBinding().trimSurfaceView.holder, trackData)
        observeData()
    }

    /**
     * Can run after onViewCreated, so initPlayer may be called several times with the same holder.
     */
    override fun onInsetsApplied() {
        with(requireBinding()) {
            trimSurfaceView.isVisible = false
            viewModel.initPlayer(trimSurfaceView.holder, trackData)
            trimSurfaceView.isVisible = true
        }
    }

    /**
     * super runs first, but binding is still set here; it is nulled last so requireBinding keeps
     * working. Adapters live as fields, so they are detached from the RecyclerViews before the
     * views go away.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        Log.d("VEFragmentsFlow", "VideoTrimmerFragment - onDestroyView")

        viewModel.release()
        with(requireBinding()) {
            trimmerAspectsRecyclerView.adapter = null
            trimmerTransitionsRecyclerView.adapter = null
            trimmerTimelineActionButtonsRecyclerView.adapter = null
            trimmerThumbsRecyclerView.adapter = null
        }
        binding = null
    }

    /**
     * Drops the host references so the fragment holds none of them while detached.
     */
    override fun onDetach() {
        super.onDetach()
        actionCallback = null
        galleryResultHandler = null
    }

    /**
     * Every observer and coroutine is bound to viewLifecycleOwner, so it ends with the view.
     * Wrapped events are read through getContentIfNotHandled, so errors, restrictions, trim params
     * and thumb metadata are acted on once, even when the view is re-created.
     */
    private fun observeData() = with(viewModel) {
        actionItems.observe(viewLifecycleOwner) { items ->
            actionsAdapter.submitList(items)
        }

        combinedVideoData.toObservableLiveData()
            .observeWith(viewLifecycleOwner) { state ->
                requireBinding().trimmerTimelineView.setVideoRanges(
                    state.ranges,
                    state.transitions
                )
            }

        selectedRangeData
            .observe(viewLifecycleOwner) { range ->
                requireBinding().trimmerTimelineView.setSelectedRange(range)
            }

        // Routes the position to whichever of the two views the current mode shows.
        playbackPositionMs.toObservableLiveData()
            .observeWith(viewLifecycleOwner) { positionMs ->
                if (isTrimmerMode()) {
                    requireBinding().singleTrimmerView.setPlayerPosition(positionMs)
                } else {
                    requireBinding().trimmerTimelineView.setPlayerPosition(positionMs)
                }
            }

        // A null icon leaves the current image unchanged; the icon is a theme attribute, resolved
        // to a resource id against the fragment's theme.
        playbackState.toObservableLiveData()
            .observeWith(viewLifecycleOwner) { state ->
                state.icon?.let { attr ->
                    requireBinding().trimPlayButton.setImageResource(requireContext().resolveResourceId(attr))
                }
            }

        // EmptyEvent gets its own message; every other player event shows the generic playback
        // error.
        playerErrors.toObservableLiveData()
            .observe(viewLifecycleOwner) { event ->
                event?.getContentIfNotHandled()?.let { errorEvent ->
                    val message = when (errorEvent) {
                        is PlayerEvent.EmptyEvent -> getString(R.string.error_no_video)
                        else -> getString(R.string.error_playback)
                    }
                    requireBinding().trimmerParentView.showSnackbar(message)
                }
            }

        // The when has no else branch, so it must cover every RestrictedAction value.
        restrictedActions.toObservableLiveData()
            .observe(viewLifecycleOwner) { event ->
                event?.getContentIfNotHandled()?.let { action ->
                    val msgId = when (action) {
                        VideoTrimmerViewModel.RestrictedAction.DELETE -> R.string.delete_restricted
                        VideoTrimmerViewModel.RestrictedAction.SPLIT -> R.string.split_restricted
                    }
                    requireBinding().trimmerParentView.showSnackbar(msgId)
                }
            }

        // Hands the params to the single trimmer view once per event.
        trimResults.toObservableLiveData()
            .observe(viewLifecycleOwner) { event ->
                event?.getContentIfNotHandled()?.let { params ->
                    requireBinding().singleTrimmerView.setParams(params)
                }
            }

        // Collects in the view's lifecycleScope, and suspends while the
        // view is below STARTED.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            trimThumbsFlow
                .collect { thumbs ->
                    requireBinding().singleTrimmerView.setThumbs(thumbs)
                }
        }

        timelineThumbsResult.toObservableLiveData()
            .observe(viewLifecycleOwner) { event ->
                event?.getContentIfNotHandled()?.let { meta ->
                    requireBinding().trimmerTimelineView.setThumbsMeta(meta)
                }
            }

        // Same pattern as the trimmer thumbs: collection pauses below STARTED and is cancelled
        // when the view lifecycle ends.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            timelineThumbsFlow
                .collect { thumbs ->
                    requireBinding().trimmerTimelineView.setThumbs(thumbs)
                }
        }

        // A null rotation is ignored, so the trimmer keeps the last rotation it received.
        rotation.toObservableLiveData()
            .observeWith(viewLifecycleOwner) { rotation ->
                rotation?.let { requireBinding().singleTrimmerView.thumbsRotation = it }
            }

        currentMode.toObservableLiveData()
            .observeWith(viewLifecycleOwner) { state ->
                updateUiForState(state)
            }

        // Uses timelineListener's formatter, so the total matches the labels on the timeline.
        durations.toObservableLiveData()
            .observeWith(viewLifecycleOwner) { result ->
                requireBinding().singleTrimmerTotalTimeView.text = timelineListener.formatTimeLabel(result.changedVideoDurationMs)
            }

        // Kept in a separate method because showResetDialog detaches this observer and its dialog
        // callbacks attach it again.
        observeTrimResult()

        aspects.toObservableLiveData()
            .observeWith(viewLifecycleOwner) { items ->
                with(aspectsAdapter) {
                    // The scroll runs once the diff is committed, which can be after the view is
                    // gone; the lifecycle check and binding?. stop that case from throwing.
                    // indexOfFirst gives -1 when no item is checked.
                    submitList(items) {
                        this@VideoTrimmerFragment.runWhenAtLeast(Lifecycle.State.CREATED) {
                            binding?.trimmerAspectsRecyclerView?.scrollToPosition(
                                items.indexOfFirst { it.checked }
                            )
                        }
                    }
                }
            }

        // Same submit-then-scroll pattern as the aspects list, scrolling to the checked
        // transition.
        transitionEffects.toObservableLiveData().observeWith(viewLifecycleOwner) { info ->
            transitionsAdapter.submitList(info) {
                this@VideoTrimmerFragment.runWhenAtLeast(Lifecycle.State.CREATED) {
                    binding?.trimmerTransitionsRecyclerView?.scrollToPosition(
                        info.indexOfFirst {
                            it.checked
                        }
                    )
                }
            }
        }

        // First use of thumbsAdapter outside setupTrimmer; the lazy property returns the same
        // instance.
        rangeItems.toObservableLiveData().observeWith(viewLifecycleOwner) { info ->
            thumbsAdapter.submitList(info)
        }
    }

    private fun observeTrimResult() {
        // waitDialog is a single lazy instance, so removeObserver elsewhere can find it. LiveData
        // ignores an observer that is already attached to the same owner, so repeated calls do not
        // stack.
        viewModel.exportResults.observe(viewLifecycleOwner, waitDialog)
    }

    /**
     * Only true starts an import; false does nothing.
     */
    override fun onToggled(state: Boolean) {
        if (state) {
            importMedia()
        }
    }

    private fun updatePlayButtonVisibility(visible: Boolean) {
        // The button shows only when both the caller and the theme flag allow it.
        requireBinding().trimPlayButton.isVisible = visible && trimPlayEnabled
    }

    private fun setTrimPlayEnabled(enabled: Boolean) {
        trimPlayEnabled = enabled
        // Re-applies the current visibility through the new flag; once the flag is false the
        // button is hidden, and updatePlayButtonVisibility keeps it hidden.
        updatePlayButtonVisibility(requireBinding().trimPlayButton.isVisible)
    }

    /**
     * While the dialog is up, export results are not observed, so no progress or success shows
     * behind it. Positive marks any pending result handled, clears the session and re-dispatches
     * back with the callback disabled, so the activity handles it. Negative and back re-attach the
     * observer.
     */
    private fun showResetDialog(
        dialogType: ConfirmationDialogType
    ) {
        viewModel.exportResults.removeObserver(waitDialog)
        viewModel.confirmationDialogProvider.show(
            contextRef = WeakReference(requireContext()),
            fragmentManager = childFragmentManager,
            alertType = dialogType,
            doOnPositive = {
                viewModel.exportResults.value?.markHandled()
                viewModel.clearSession()
                backPressCallback.isEnabled = false
                activity?.onBackPressed()
            },
            doOnNegative = ::observeTrimResult,
            doOnBack = ::observeTrimResult
        )
    }

    /**
     * Each branch sets every panel it lists because modes can follow each other in any order.
     * trimPlayButton is untouched in Trimmer and Aspects, so it keeps its previous visibility
     * there. visibleOrInvisible keeps the view's space, while visibleOrGone frees it.
     */
    private fun updateUiForState(state: VideoTrimmerViewModel.Mode) {
        requireBinding().run {
            when (state) {
                is VideoTrimmerViewModel.Mode.Preview -> {
                    trimAspectBtn.visibleOrInvisible(state.aspectVisibility)
                    trimmerTimelineActionButtonsRecyclerView.visibleOrGone(true)
                    trimmerTimelineView.visibleOrGone(true)
                    singleTrimmerView.visibleOrGone(false)
                    singleTrimmerTotalTimeView.visibleOrGone(false)
                    trimmerAspectsRecyclerView.visibleOrGone(false)
                    trimmerTransitionsRecyclerView.visibleOrGone(false)
                    trimmerThumbsHintText.visibleOrGone(false)
                    trimmerThumbsRecyclerView.visibleOrGone(false)
                    trimPlayButton.visibleOrInvisible(true)
                }
                is VideoTrimmerViewModel.Mode.Trimmer -> {
                    // The trimmer is switched to its trimming state before it is made visible.
                    singleTrimmerView.setTrimmerState(true)
                    singleTrimmerView.visibleOrGone(true)
                    singleTrimmerTotalTimeView.visibleOrGone(true)
                    trimAspectBtn.visibleOrInvisible(false)
                    trimmerTimelineActionButtonsRecyclerView.visibleOrGone(false)
                    trimmerTimelineView.visibleOrGone(false)
                    trimmerAspectsRecyclerView.visibleOrGone(false)
                    trimmerTransitionsRecyclerView.visibleOrGone(false)
                    trimmerThumbsHintText.visibleOrGone(false)
                    trimmerThumbsRecyclerView.visibleOrGone(false)
                }
                is VideoTrimmerViewModel.Mode.Aspects -> {
                    trimmerAspectsRecyclerView.visibleOrGone(true)
                    trimAspectBtn.visibleOrInvisible(false)
                    trimmerTimelineActionButtonsRecyclerView.visibleOrGone(false)
                    trimmerTimelineView.visibleOrGone(false)
                    singleTrimmerView.visibleOrGone(false)
                    singleTrimmerTotalTimeView.visibleOrGone(false)
                    trimmerThumbsHintText.visibleOrGone(false)
                    trimmerThumbsRecyclerView.visibleOrGone(false)
                    trimmerTransitionsRecyclerView.visibleOrGone(false)
                }
                is VideoTrimmerViewModel.Mode.Thumbs -> {
                    trimmerThumbsRecyclerView.visibleOrGone(true)
                    trimmerThumbsHintText.visibleOrGone(true)
                    trimAspectBtn.visibleOrInvisible(false)
                    trimPlayButton.visibleOrInvisible(false)
                    trimmerTimelineActionButtonsRecyclerView.visibleOrGone(false)
                    trimmerTimelineView.visibleOrGone(false)
                    singleTrimmerView.visibleOrGone(false)
                    singleTrimmerTotalTimeView.visibleOrGone(false)
                    trimmerAspectsRecyclerView.visibleOrGone(false)
                    trimmerTransitionsRecyclerView.visibleOrGone(false)
                }
                is VideoTrimmerViewModel.Mode.Transitions -> {
                    trimmerTransitionsRecyclerView.visibleOrGone(true)
                    trimPlayButton.visibleOrInvisible(false)
                    trimAspectBtn.visibleOrInvisible(false)
                    trimmerTimelineActionButtonsRecyclerView.visibleOrGone(false)
                    trimmerTimelineView.visibleOrGone(false)
                    singleTrimmerView.visibleOrGone(false)
                    singleTrimmerTotalTimeView.visibleOrGone(false)
                    trimmerAspectsRecyclerView.visibleOrGone(false)
                    trimmerThumbsHintText.visibleOrGone(false)
                    trimmerThumbsRecyclerView.visibleOrGone(false)
                }
            }
        }
    }

    /**
     * Wires every view to its listener or adapter once per view. Clicks are throttled, and item
     * animators are removed or shortened on the lists.
     */
    private fun setupTrimmer() = with(requireBinding()) {
        trimmerTimelineView.actionCallback = timelineListener
        trimmerTimelineView.mode = SelectionMode.SINGLE
        trimmerTimelineView.shouldSetThumbsParamsDirectly = true
        trimPlayButton.setOnThrottledClickListener { viewModel.togglePlayback() }
        singleTrimmerView.actionCallback = trimmerListener
        // The play button flag is a boolean theme attribute resolved from the parent view's
        // context.
        setTrimPlayEnabled(trimmerParentView.context.resolveBooleanAttr(R.attr.trimmerPlayButtonEnabled))
        trimAspectBtn.setOnThrottledClickListener { viewModel.openAspects() }
        trimmerActionCancelButton.setOnThrottledClickListener { actionCallback?.onTrimmerCancel() }
        trimmerActionDoneButton.setOnThrottledClickListener { viewModel.onApply() }

        trimmerAspectsRecyclerView.itemAnimator = null
        trimmerAspectsRecyclerView.adapter = aspectsAdapter

        trimmerTransitionsRecyclerView.itemAnimator = null
        trimmerTransitionsRecyclerView.adapter = transitionsAdapter

        trimmerTimelineActionButtonsRecyclerView.itemAnimator = null
        trimmerTimelineActionButtonsRecyclerView.adapter = actionsAdapter

        trimmerThumbsRecyclerView.apply {
            // The thumbs list scrolls horizontally, and items appear without an add animation.
            layoutManager = LinearLayoutManager(this@VideoTrimmerFragment.context, LinearLayoutManager.HORIZONTAL, false)
            adapter = thumbsAdapter
            itemAnimator?.let { anim ->
                anim.addDuration = 0
            }
            // Attaches drag-to-reorder; dragCallback decides whether moves are allowed and
            // forwards them.
            ItemTouchHelper(TimelineItemTouchCallback(dragCallback))
                .attachToRecyclerView(this)
        }
    }

    /**
     * Three outcomes. RequestUi launches the intent through the view model, with a WeakReference
     * to the fragment. Content is already available and is forwarded directly. Anything else is
     * only logged. A null URI list reaches the host as an empty list.
     */
    private fun importMedia() {
        when (val result = viewModel.createAddMediaRequest(requireContext())) {
            is UiRequestContract.RequestResult.RequestUi -> {
                viewModel.handleMediaResult(WeakReference(this), result.intent) { uris ->
                    galleryResultHandler?.onUrisBatchSelected(
                        MediaRequestMode.ADD_TO_TRIMMER,
                        uris.orEmpty()
                    )
                }
            }
            is UiRequestContract.RequestResult.Content -> {
                galleryResultHandler?.onUrisBatchSelected(
                    MediaRequestMode.ADD_TO_TRIMMER,
                    result.content.orEmpty()
                )
            }
            else -> {
                Log.d("VEFragmentsFlow", "FeatureProvider result is NULL")
            }
        }
    }

    /**
     * Returns true when the press is consumed. The view model gets the first chance. Then a
     * single-video session with exactly two activity back stack entries asks to reset. With no
     * changes the session is cleared and false lets the caller continue. Otherwise the reset-all
     * dialog is shown.
     */
    fun handleBackPress(): Boolean {
        if (!viewModel.onBackPressed()) {
            if (viewModel.isSingleVideoMode() && activity?.supportFragmentManager?.backStackEntryCount == 2) {
                showResetDialog(ConfirmationDialogType.RESET_SINGLE_VIDEO)
                return true
            }
            return if (!viewModel.hasChanges()) {
                viewModel.apply {
                    // The observer is detached and any pending export result marked handled before
                    // clearing, so no result is delivered while leaving.
                    exportResults.removeObserver(waitDialog)
                    exportResults.value?.markHandled()
                    clearSession()
                }
                false
            } else {
                showResetDialog(ConfirmationDialogType.RESET_ALL)
                true
            }
        }
        return true
    }

    /**
     * An empty list finishes at once; otherwise the host is told only after the view model has
     * added the ranges.
     */
    fun addVideos(ranges: List<VideoRecordRange>) {
        if (ranges.isEmpty()) {
            actionCallback?.onAddVideosFinished()
        } else {
            viewModel.addRanges(ranges) {
                actionCallback?.onAddVideosFinished()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The parent fragment takes precedence over the context; if neither implements the
        // interface, the failure is logged and the field stays null.
        actionCallback = when {
            parentFragment is ActionCallback -> parentFragment as ActionCallback
            this.context is ActionCallback -> this.context as ActionCallback
            this.context == null -> {
                Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                null
            }
            else -> {
                Log.wtf(javaClass.simpleName, "Can not get ${ActionCallback::class.java.simpleName} callback")
                null
            }
        }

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

        // Registered with the fragment as LifecycleOwner, so the dispatcher uses the callback only
        // while the fragment is at least STARTED and removes it when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this@VideoTrimmerFragment, backPressCallback)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching to the container; the fragment framework adds the returned
        // root.
        binding = TrimmerBinding.inflate(inflater, container, false)
        return requireBinding().root
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, which pauses playback.
        viewModel.resumeTransitionPreview()
    }

    override fun onStop() {
        super.onStop()
        Log.d("VEFragmentsFlow", "VideoTrimmerFragment - onStop")
        viewModel.pause()
    }

    override fun onResume() {
        super.onResume()

        Log.d("VEFragmentsFlow", "VideoTrimmerFragment - onResume")
    }

    /**
     * Bridges the thumbs list's touch helper to the view model.
     */
    private val dragCallback = object : TimelineItemTouchCallback.TimelineActionCallback {
        override fun onItemMoved(fromPosition: Int, toPosition: Int) {
            viewModel.swapRanges(fromPosition, toPosition)
        }

        override fun onItemSelectionChanged(position: Int, isSelected: Boolean) {
            // When an item reports it is no longer selected, the view model selects the range at
            // that position.
            if (!isSelected) viewModel.selectRangeItem(position)
        }

        override fun isReorderable(): Boolean =
            thumbsAdapter.currentList.size > 1
    }

    private val timelineListener = object : TimelineContainerView.TimelineActionCallback {
        override fun onTransitionChanged(data: TransitionData) {
            // An unavailable transition is not opened; a toast with a duration formatted by
            // RoundedDurationFormatter is shown instead.
            if (data.isAvailable) {
                viewModel.openTransition(data)
            } else {
                context?.showToast(getString(R.string.trim_too_short, RoundedDurationFormatter().format(500L)))
            }
        }

        override fun onRangeSelected(range: VideoRecordRange?) {
            viewModel.toggleRangeSelection(range)
        }

        override fun onRangeDragged(range: VideoRecordRange) {
            viewModel.openThumbs(range)
        }

        override fun onRangeChanged(range: VideoRecordRange) {
            viewModel.updateRange(range)
        }

        // Aspect ratio of the thumbnails, as reported by the view model.
        override fun getAspectRatio(): Float =
            viewModel.thumbAspect()

        override fun isZoomEnabled(): Boolean = true

        override fun onSeekRequested(positionMs: Long) {
            viewModel.seekTo(positionMs, true)
        }

        override fun onThumbParamsChanged(thumbParams: TimelineVideoContainerView.ThumbParams) {
            viewModel.setTimelineThumbsParams(thumbParams)
        }

        override fun onAddVideoClick() {
            // A null canAddRange counts as not allowed and shows the limit message with
            // maxMediaSources. When adding is allowed, playback is paused first. Missing
            // permissions are handed to the host through onAction2 instead of importing.
            if (viewModel.canAddRange.value == true) {
                viewModel.pause()
                if (requireActivity().hasPermissions(MEDIA_ALL_REQUIRED_PERMS)) {
                    importMedia()
                } else {
                    actionCallback?.onAction2()
                }
            } else {
                val message = context?.getString(R.string.trim_limit, viewModel.getEditorConfigPublic().maxMediaSources).orEmpty()
                requireBinding().trimmerParentView.showSnackbar(message)
            }
        }

        // Position updates arriving outside preview mode are dropped.
        override fun onPositionUpdated(positionMs: Long, isPlaying: Boolean, notifyListeners: Boolean) {
            if (viewModel.isPreviewMode()) {
                viewModel.seekTo(positionMs, notifyListeners)
            }
        }

        override fun getEffectMinDurationMs(): Long =
            viewModel.getEditorConfigPublic().minTotalVideoDurationMs

        override fun formatTimeLabel(durationMs: Long): String =
            viewModel.timelineDurationFormatter.format(durationMs)

        override fun onActionStarted(dragMode: DragMode) {
            // Any drag start pauses with vibration; dragMode is not used.
            viewModel.pauseWithVibration()
        }
    }

    /**
     * Shows the wait dialog while trimming and delivers the trim result.
     */
    private val waitDialog by lazy(LazyThreadSafetyMode.NONE) {
        // Lazy because requireContext and viewModel are not available at construction; the
        // duration limits are read once, when first used in observeTrimResult.
        object : TrimResultObserver(
            requireContext(),
            viewModel.durationLimits.minVideoDurationMs,
            viewModel.durationLimits.maxVideoDurationMs
        ) {
            override fun showFailure(failure: TrimResultObserver.Failure) {
                // The wait dialog is hidden on every failure; the snackbar appears only when the
                // failure carries a message.
                requireBinding().trimmerWaitDialog.isVisible = false
                failure.message?.let { message ->
                    requireBinding().trimmerParentView.showSnackbar(message)
                }
            }

            override fun showProgress() {
                with(requireBinding()) {
                    trimmerWaitDialog.isVisible = true
                    trimmerWaitDialog.setText(R.string.trim_in_progress)
                }
            }

            override fun showSuccess(success: VideoTrimmerViewModel.ExportResult2.Success) {
                // Hands the resulting ranges and track to the host; the wait dialog's visibility
                // is not changed here.
                actionCallback?.onTrimmerDone(success.videoRecordRanges, success.trackData)
            }
        }
    }

    /**
     * Koin resolves the loader on first access, with this fragment as its parameter.
     */
    private val trimService: ImageLoader by inject { parametersOf(this) }

    private val thumbsAdapter by lazy(LazyThreadSafetyMode.NONE) {
        // Tapping a thumb selects its range; when selectRangeItem returns false, the edit is
        // applied instead.
        VideoRecordRangeAdapter(
            trimService,
            viewModel.timelineDurationFormatter
        ) { position ->
            if (!viewModel.selectRangeItem(position)) {
                viewModel.onApply()
            }
        }
    }

}
