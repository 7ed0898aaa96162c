/*
 * Runs the blur-effect editor screen on top of a view model that is shared with the activity.
 * Video ranges and an optional selected-effect id come from the arguments and are handed to that
 * view model. The timeline, board, playback controller and bottom action bar report user gestures
 * to the view model through callback objects, and the observers in observeData push view model
 * state back into those views. Views are looked up through a per-view cache that is emptied in
 * onDestroyView. Cancel and back press both go through the view model's close event, which asks
 * for confirmation only when there are unsaved changes.
 */
package blur.editor

import android.content.Context
import android.os.Bundle
import android.os.ParcelUuid
import android.util.Size
import android.view.SurfaceView
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.bundleOf
import fennenor.editor.FenneNorEditorFragment
import androidx.core.view.doOnLayout
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.ui.BaseFragment
import com.fenriro.android.sdk.ve.timeline.blur.data.BlurEffectTimelineEditorAction
import com.fenriro.android.sdk.ve.timeline.domain.TimelineEffectEditorAction
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.effects.FenneNor
import com.fenriro.sdk.veui.ui.PlaybackControllerView
import com.fenriro.sdk.veui.ui.widget.BoardView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineContainerView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineVideoContainerView
import aspect.AspectInfo
import timelineui.AspectRatio
import app.extensions.toMediator as nonNull
import app.extensions.showSnackbarText
import app.timeline.gesture.DragMode
import effects.music.MusicTimelineItem
import app.media2.ImageLoader
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.collect
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import video2.PlayerEvent
import timeline.EffectEditorActionsAdapter
import timeline.R
import app.editor.ConfirmationDialogType
import app.editor.TimelineItemRenderer
import videorange.calculateDuration

internal class BlurEffectEditorFragment :
    BaseFragment() {

    override val layoutId: Int = R.layout.fragment_blur_effect_editor

    /**
     * The root layout is the only inset target; it is read through the view cache, so this is
     * valid only while the fragment has a view.
     */
    override val insetsTargets: Sequence<View>
        get() = sequenceOf(requireViewByIdCached<ConstraintLayout>(R.id.blur_effect_editor_root))

    /**
     * Koin's sharedViewModel scopes the instance to the host activity, so editor state outlives
     * this fragment's view.
     */
    private val viewModel by sharedViewModel<BlurEffectEditorViewModel>()

    /**
     * Parsed once on first read, on the main thread; a missing argument throws
     * IllegalArgumentException instead of yielding null.
     */
    private val videoRanges by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<VideoRangeList>(EXTRA_VIDEO_RANGES)
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
    }

    /**
     * May be null, since newInstance accepts a null id; in that case no effect is pre-selected by
     * id.
     */
    private val selectedEffectUuid by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<ParcelUuid>(EXTRA_SELECTED_EFFECT_UUID)
    }

    private val playbackCallback = object : PlaybackControllerView.Callback {
        // Cancel is not closed directly but through requestClose, so it gets the same
        // unsaved-changes check as the back press.
        override fun cancel() {
            viewModel.requestClose()
        }

        // Done skips the hasChanges check: effects are saved, the result is posted, then the back
        // stack is popped, in that order.
        override fun onDoneClick() {
            viewModel.saveEffects()
            // The main editor reads the saved blurs back (EditorFragment's listener).
            parentFragmentManager.setFragmentResult(FenneNorEditorFragment.RESULT_SAVED, bundleOf())
            closeEditor()
        }

        override fun onPlayClick() {
            viewModel.togglePlaying()
        }
    }

    /**
     * Enabled from creation; onAttach registers it with this fragment as lifecycle owner, so the
     * dispatcher only routes to it while the fragment is started.
     */
    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            viewModel.requestClose()
        }
    }

    /**
     * Built on first access in setupTimeline and kept on the fragment, so the same adapter is
     * reused if the view is recreated.
     */
    private val effectsAdapter: EffectEditorActionsAdapter by lazy(LazyThreadSafetyMode.NONE) {
        EffectEditorActionsAdapter(viewModel.actions, ActionHandler())
    }

    private val timelineCallback = object : TimelineContainerView.TimelineActionCallback {

        override fun isZoomEnabled(): Boolean = true

        override fun getAspectRatio(): Float =
            viewModel.aspectRatioValue

        override fun getVideoDurationMs(): Long =
            viewModel.durationMs

        override fun formatTimeLabel(durationMs: Long): String =
            viewModel.timelineDurationFormatter.format(durationMs)

        override fun onEffectRemoved(effect: MusicTimelineItem) {
            // Hard cast: any ThumbnailEffect that is not an FenneNor throws here.
            viewModel.removeEffect(effect as FenneNor)
        }

        override fun onEffectSelected(effect: MusicTimelineItem?) {
            // Soft cast: a null or non-FenneNor selection is passed on as null.
            viewModel.onEffectClicked(effect as? FenneNor)
        }

        override fun onThumbParamsChanged(thumbParams: TimelineVideoContainerView.ThumbParams) {
            // Thumbnails are requested for the new thumb params across every video range, not just
            // a visible one.
            viewModel.loadThumbnails(thumbParams, videoRanges.data)
        }

        override fun onActionStarted(dragMode: DragMode) {
            // Every drag start, whatever its mode, first commits pending changes in the view
            // model.
            viewModel.applyChanges()
        }

        override fun onPositionUpdated(positionMs: Long, refreshRange: Boolean, byThumbDrag: Boolean) {
            // seekTo takes an Int, so the Long position is narrowed with toInt before seeking.
            viewModel.seekTo(positionMs.toInt(), refreshRange, byThumbDrag)
        }
    }

    private val boardCallback = object : BoardView.ActionCallback {

        override val videoSize: Size
            get() = viewModel.thumbSize

        override fun onActionStart(effect: FenneNor) {
            viewModel.applyEffectSelection(effect)
        }

        override fun onTap(effect: FenneNor?) {
            // A tap on an effect selects it; a tap on empty board space (null) clears the
            // selection.
            if (effect != null) {
                viewModel.applyEffectSelection(effect)
            } else {
                viewModel.clearSelectedEffect()
            }
        }

        override fun onActionEnd(effect: FenneNor, coordinatesParams: FenneNorCoordinatesParams) {
            viewModel.updateCoordinates(effect, coordinatesParams)
        }

        // Intermediate transforms are ignored; coordinates reach the view model only through
        // onActionEnd.
        override fun onTransform(effect: FenneNor, coordinatesParams: FenneNorCoordinatesParams) {
        }

        // Left empty: removal is only handled through the timeline callback or the Delete action.
        override fun onEffectRemoved(effect: FenneNor) {
        }
    }

    // Views looked up by id, kept until the view is destroyed
    private val viewCache = mutableMapOf<Int, View?>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered in onAttach rather than onViewCreated so it is added once per attachment, not
        // once per view.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressCallback)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The selected id is set, and the player attached, before observers are registered in
        // observeData.
        viewModel.setSelectedUuidValue(selectedEffectUuid)
        val surfaceView = requireViewByIdCached<SurfaceView>(R.id.timelineEffectEditorSurfaceView)
        viewModel.attachPlayer(surfaceView.holder, videoRanges.data.toList())

        setupTimeline()
        observeData()

        // The board's size is only valid after a layout pass; before one it reports 0x0, so the
        // read is deferred with doOnLayout until measured.
        if (!view.isLaidOut || view.isLayoutRequested) {
            view.doOnLayout {
                val boardView = requireViewByIdCached<BoardView>(R.id.timelineEffectEditorBoardView)
                viewModel.previewSize = Size(boardView.width, boardView.height)
            }
        } else {
            val boardView = requireViewByIdCached<BoardView>(R.id.timelineEffectEditorBoardView)
            viewModel.previewSize = Size(boardView.width, boardView.height)
        }
    }

    override fun onStop() {
        super.onStop()
        // Pauses playback whenever the fragment stops, so the editor comes back paused.
        viewModel.setPlaying(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The surface is detached before the player is, and the cache is cleared last so the next
        // view gets fresh lookups.
        val surfaceView = requireViewByIdCached<SurfaceView>(R.id.timelineEffectEditorSurfaceView)
        viewModel.detachSurface(surfaceView.holder)
        viewModel.detachPlayer()
        clearViewCache()
    }

    private fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Each id is looked up once and reused until clearViewCache. Kotlin's getOrPut treats a stored
     * null as absent, so a missing view is searched for again on every call. T is unchecked and
     * erased, so a wrong type only fails where the caller uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> requireViewByIdCached(id: Int): T {
        return viewCache.getOrPut(id) { requireView().findViewById<T>(id) } as T
    }

    private fun setupTimeline() {
        val timeline = requireViewByIdCached<TimelineContainerView>(R.id.editor_timeline)
        timeline.actionCallback = timelineCallback
        // The timeline and its duration label both derive from the same range list.
        timeline.setVideoRanges(videoRanges.data)
        timeline.setDurationLabel(calculateDuration(videoRanges.data))
        // A delegated local: Koin resolves the named renderer lazily, on its first use on the next
        // line.
        val timelineViewProvider: TimelineItemRenderer by inject(named("fenneNorTimelineViewProvider"))
        timeline.setTimelineViewProvider(timelineViewProvider)
        // The row count comes from maxTimelineIndex; it is set again whenever the effects list
        // changes.
        timeline.setTimelineCount(viewModel.maxTimelineIndex)
        timeline.setMaxVisibleTimelineCount(viewModel.minEffectCount)
        timeline.setVideoSelectable(false)

        val playbackControllerView =
            requireViewByIdCached<PlaybackControllerView>(R.id.playback_controller_view)
        playbackControllerView.callback = playbackCallback

        val rvBottomBar = requireViewByIdCached<RecyclerView>(R.id.editor_bottom_bar)
        rvBottomBar.adapter = effectsAdapter

        // The ImageLoader is built with this fragment's context as its Koin parameter.
        val imageLoader: ImageLoader by inject { parametersOf(requireContext()) }
        val boardView = requireViewByIdCached<BoardView>(R.id.timelineEffectEditorBoardView)
        boardView.setImageLoader(imageLoader)
        boardView.onActionCallback = boardCallback
        boardView.isVisible = true
    }

    private fun observeData() {
        // Each observer is bound to viewLifecycleOwner, so none of them outlives the view that the
        // cache points into.
        viewModel.playingLive.nonNull().observe(viewLifecycleOwner) { isPlaying ->
            val playbackControllerView =
                requireViewByIdCached<PlaybackControllerView>(R.id.playback_controller_view)
            playbackControllerView.setPlayButtonActivated(isPlaying)
        }

        viewModel.playbackErrorLive.nonNull().observe(viewLifecycleOwner, Observer { event ->
            val errorEvent = event?.getContentIfNotHandled() ?: return@Observer
            // This when has no else branch, so it must cover every PlayerEvent subtype; ErrorEvent
            // and Effects share one message.
            val message = when (errorEvent) {
                is PlayerEvent.EmptyEvent -> getString(R.string.bv_player_error_empty)
                is PlayerEvent.ErrorEvent -> getString(R.string.bv_player_error)
                is PlayerEvent.Effects -> getString(R.string.bv_player_error)
            }
            requireViewByIdCached<CoordinatorLayout>(R.id.effectEditorParentView).showSnackbarText(
                message
            )
        })

        viewModel.positionLive.nonNull().observe(viewLifecycleOwner) { position ->
            requireViewByIdCached<TimelineContainerView>(R.id.editor_timeline).setPlayerPosition(
                position.toLong()
            )
            // The Int position is widened to Long for both the timeline and the board.
            requireViewByIdCached<BoardView>(R.id.timelineEffectEditorBoardView).setPosition(position.toLong())
        }

        viewModel.metaLive.nonNull().observe(viewLifecycleOwner) { thumbsMeta ->
            if (thumbsMeta != null) {
                requireViewByIdCached<TimelineContainerView>(R.id.editor_timeline).setThumbsMeta(
                    thumbsMeta
                )
            }
        }

        // Uses the view lifecycle scope, so thumbs are collected only while the view is at
        // least started.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.thumbsFlow.collect { thumbs ->
                requireViewByIdCached<TimelineContainerView>(R.id.editor_timeline).setThumbs(
                    thumbs
                )
            }
        }

        viewModel.effectsLive.nonNull().observe(viewLifecycleOwner) { effectList ->
            val filterEffectList =
                effectList.filterIsInstance<FenneNor.BlurEffect>()

            val timeline = requireViewByIdCached<TimelineContainerView>(R.id.editor_timeline)
            // The row count is refreshed before the list is set, so added effects have rows to
            // land in.
            timeline.setTimelineCount(viewModel.maxTimelineIndex)
            timeline.setEffectsList(filterEffectList)

            // Converting to a set collapses entries that are equal to each other before they reach
            // the board.
            requireViewByIdCached<BoardView>(R.id.timelineEffectEditorBoardView).setEffects(effectList.toSet())

            // Effect-related actions are enabled from the blur-only list.
            effectsAdapter.setHasEffects(filterEffectList.isNotEmpty())
        }

        // Not wrapped in nonNull: a null selection clears the timeline highlight and turns off
        // selection-only actions.
        viewModel.selectedEffectLive.observe(viewLifecycleOwner) { selectedEffect ->
            requireViewByIdCached<TimelineContainerView>(R.id.editor_timeline).setSelectedEffect(
                selectedEffect
            )
            effectsAdapter.setHasSelectedEffect(selectedEffect != null)
        }

        viewModel.canSeekLive.nonNull().observe(viewLifecycleOwner) { isActivated ->
            effectsAdapter.setActionsEnabled(isActivated)
        }

        viewModel.events.observe(viewLifecycleOwner) { event ->
            event?.getContentIfNotHandled()?.let { showError(it) }
        }

        viewModel.viewportLive.observe(viewLifecycleOwner) { viewport ->
            requireViewByIdCached<BoardView>(R.id.timelineEffectEditorBoardView).screenViewport = viewport
        }

        viewModel.closeEvent.observe(viewLifecycleOwner) { closeEvent ->
            closeEvent?.getContentIfNotHandled()?.let {
                // hasChanges is checked when the event is handled, not when the close was
                // requested.
                if (viewModel.hasChanges()) {
                    showResetEffectsDialog()
                } else {
                    closeEditor()
                }
            }
        }
    }

    private fun showError(error: AspectInfo) {
        // Only DurationTooShort produces text, with minDurationMs in seconds (3000 ms gives 3.0);
        // any other AspectInfo shows a snackbar with an empty message.
        val message = when (error) {
            AspectRatio.DurationTooShort -> getString(
                R.string.bv_network_error_empty,
                (viewModel.minDurationMs / 1000f)
            )

            else -> ""
        }

        requireViewByIdCached<CoordinatorLayout>(R.id.effectEditorParentView).showSnackbarText(
            message
        )
    }

    private fun showResetEffectsDialog() {
        val alert = viewModel.getConfirmationDialogProvider()
        // Only the positive button has a handler: it discards the changes and then closes.
        // Otherwise the editor stays open with its edits.
        alert.show(
            contextRef = WeakReference<Context>(requireContext()),
            fragmentManager = childFragmentManager,
            alertType = ConfirmationDialogType.RESET_EFFECTS,
            doOnPositive = {
                viewModel.discardChanges()
                closeEditor()
            }
        )
    }

    private fun closeEditor() {
        // Pops the parent manager's back stack, removing this editor whether or not it saved.
        parentFragmentManager.popBackStack()
    }

    /**
     * Maps bottom-bar actions to view model calls. Both add actions are gated by validateAspect,
     * Delete removes the current selection, and any other action is ignored.
     */
    private inner class ActionHandler : (TimelineEffectEditorAction) -> Unit {

        override fun invoke(action: TimelineEffectEditorAction) {
            when (action) {
                is BlurEffectTimelineEditorAction.AddCircle -> {
                    if (viewModel.validateAspect()) {
                        viewModel.addBlurEffect(FenneNor.BlurEffect.ShapeType.CircleShape)
                    }
                }

                is BlurEffectTimelineEditorAction.AddSquare -> {
                    if (viewModel.validateAspect()) {
                        viewModel.addBlurEffect(FenneNor.BlurEffect.ShapeType.RectangleShape)
                    }
                }

                is BlurEffectTimelineEditorAction.Delete -> viewModel.removeSelectedEffect()
                else -> Unit
            }
        }
    }

    companion object {
        private const val EXTRA_VIDEO_RANGES = "EXTRA_VIDEO_RANGES"
        private const val EXTRA_SELECTED_EFFECT_UUID = "EXTRA_SELECTED_EFFECT_UUID"

        /**
         * The only constructor path that fills both arguments; videoRanges must not be null or the
         * lazy read throws.
         */
        fun newInstance(
            videoRanges: VideoRangeList,
            selectedEffectUuid: ParcelUuid?,
        ) = BlurEffectEditorFragment().apply {
            arguments = bundleOf(
                EXTRA_VIDEO_RANGES to videoRanges,
                EXTRA_SELECTED_EFFECT_UUID to selectedEffectUuid,
            )
        }
    }

}
