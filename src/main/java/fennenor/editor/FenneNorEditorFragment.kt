/*
 * Builds a fragment whose arguments (ranges, optional effect uuid, effect class) come from
 * create() and are read lazily on first use, so create() must run before the view exists.
 * onViewCreated hands the view model the starting effect and type, attaches the player to the
 * surface, wires the timeline, board, playback bar and bottom bar to callbacks that forward to the
 * shared view model, and then starts the observers that push its state back into those views. Back
 * presses, cancel and done all end in close(), which detaches the player before popping the back
 * stack.
 */
package fennenor.editor

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.ParcelUuid
import android.util.Size
import android.view.SurfaceView
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.editor.ConfirmationDialogType
import app.editor.TimelineItemRenderer
import app.effects.EffectActions
import app.effects.TextOverlayListener
import app.extensions.toMediator
import app.media2.ImageLoader
import app.timeline.gesture.DragMode
import app.ui.BaseFragment
import com.fenriro.android.sdk.ve.timeline.domain.TimelineEffectEditorAction
import com.fenriro.android.sdk.ve.timeline.`object`.data.FenneNorTimelineEditorAction
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.effects.FenneNor
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import com.fenriro.sdk.veui.ui.PlaybackControllerView
import com.fenriro.sdk.veui.ui.widget.BoardView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineContainerView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineVideoContainerView
import effects.music.MusicTimelineItem
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import timeline.EffectEditorActionsAdapter
import videorange.calculateDuration
import java.lang.ref.WeakReference
import kotlin.reflect.KClass

/**
 * The object timeline editor: the stickers, texts or interactions of one type on their timeline
 * lines and on the video. They can be moved in time and on the video and deleted; done saves them
 * to the session, cancel with changes asks before reverting them. The text screen the host opens
 * over it hands its text back here.
 */
internal class FenneNorEditorFragment : BaseFragment(), TextOverlayListener {

    override val layoutId: Int = R.layout.fragment_fennenor_editor

    /**
     * Scoped to the activity, so the effects and player state outlive this fragment; reverting
     * them is done explicitly by discardChanges in cancelChanges.
     */
    private val viewModel by sharedViewModel<FenneNorEditorViewModel>()

    /**
     * Read on first use from the arguments set by create(); requireNotNull throws if the bundle
     * has no ranges. The lazy has no locking, so it must be read from one thread.
     */
    private val videoRanges by lazy(LazyThreadSafetyMode.NONE) {
        requireNotNull(requireArguments().getParcelable<VideoRangeList>(EXTRA_VIDEO_RANGES)).data
    }

    @Suppress("UNCHECKED_CAST")
    private val effectType by lazy(LazyThreadSafetyMode.NONE) {
        // The generic cast is unchecked: a stored class that is not a FenneNor subtype passes here
        // and fails only where it is used.
        requireArguments().getSerializable(EXTRA_EFFECT_TYPE) as Class<out FenneNor>
    }

    private val actionsAdapter by lazy(LazyThreadSafetyMode.NONE) {
        // Built on first use from the actions the view model offers for this effect type; each tap
        // comes back through onAction.
        EffectEditorActionsAdapter(viewModel.getTimelineActions(effectType), ::onAction)
    }

    private val playbackCallback = object : PlaybackControllerView.Callback {
        override fun onPlayClick() = viewModel.togglePlaying()

        // Effects are saved before the result is sent and before close(), so the listener of
        // RESULT_SAVED reads the saved state.
        override fun onDoneClick() {
            viewModel.saveEffects()
            // The main editor reads the saved objects back (EditorFragment's listener).
            parentFragmentManager.setFragmentResult(RESULT_SAVED, bundleOf())
            close()
        }

        override fun cancel() = cancelChanges()
    }

    private val timelineCallback = object : TimelineContainerView.TimelineActionCallback {
        // The timeline reports milliseconds as Long; the view model takes them as Int.
        override fun onPositionUpdated(positionMs: Long, isPlaying: Boolean, notifyListeners: Boolean) =
            viewModel.seekTo(positionMs.toInt(), isPlaying, notifyListeners)

        override fun getEffectMinDurationMs(): Long = viewModel.getMinDurationMs()

        override fun formatTimeLabel(durationMs: Long): String = viewModel.timelineDurationFormatter.format(durationMs)

        override fun onEffectRemoved(effect: MusicTimelineItem) {
            viewModel.removeEffect(effect as FenneNor)
        }

        // A null selection passes through the safe cast as null, which deselects.
        override fun onEffectSelected(effect: MusicTimelineItem?) = viewModel.onEffectClicked(effect as? FenneNor)

        override fun getVideoDurationMs(): Long = viewModel.durationMs

        override fun getAspectRatio(): Float = viewModel.aspectRatioValue

        override fun isZoomEnabled(): Boolean = true

        // Every drag start applies the default offset, whatever the drag mode.
        override fun onActionStarted(dragMode: DragMode) = viewModel.applyDefaultTimelineOffset()

        override fun onEffectDragState(state: Boolean) {
            // Only the start of a drag (true) triggers duplicateEffects(false); its end does
            // nothing here.
            if (state) viewModel.duplicateEffects(false)
        }

        override fun canDragEffects(): Boolean = true

        override fun onThumbParamsChanged(thumbParams: TimelineVideoContainerView.ThumbParams) =
            viewModel.loadThumbnails(thumbParams, videoRanges)
    }

    private val boardCallback = object : BoardView.ActionCallback {
        override val videoSize: Size
            get() = viewModel.thumbSize

        override fun onActionStart(effect: FenneNor) = viewModel.applyEffectSelection(effect)

        override fun onTap(effect: FenneNor?) = viewModel.onEffectClicked(effect)

        // Intermediate transforms are ignored; coordinates reach the view model only once the
        // gesture ends in onActionEnd.
        override fun onTransform(effect: FenneNor, params: FenneNorCoordinatesParams) = Unit

        override fun onActionEnd(effect: FenneNor, params: FenneNorCoordinatesParams) =
            viewModel.updateEffectCoordinates(effect, params)

        // Dragged onto the board's delete area.
        override fun onEffectRemoved(effect: FenneNor) = viewModel.deleteEffect(effect)
    }

    /**
     * Enabled from the start, so every back press while the fragment is active goes through
     * cancelChanges.
     */
    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = cancelChanges()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Bound to this fragment's lifecycle, so the callback is removed with the fragment.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressCallback)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set before the player and observers start; the uuid is null when create() got no effect.
        viewModel.initEffectData = FenneNorEditorViewModel.FenneNorData(
            requireArguments().getParcelable(EXTRA_EFFECT_UUID), effectType
        )
        // The player draws into this SurfaceView's holder over the editor's ranges and is detached
        // again in close().
        viewModel.attachPlayer(view.findViewById<SurfaceView>(R.id.timelineEffectEditorSurfaceView).holder, videoRanges)
        val timeline = view.findViewById<TimelineContainerView>(R.id.editor_timeline)
        timeline.actionCallback = timelineCallback
        timeline.setVideoRanges(videoRanges)
        timeline.setDurationLabel(calculateDuration(videoRanges))
        val timelineViewProvider: TimelineItemRenderer by inject(named("fenneNorTimelineViewProvider"))
        timeline.setTimelineViewProvider(timelineViewProvider)
        // Caps the number of visible timeline lines at the view model's maximum effect count.
        timeline.setMaxVisibleTimelineCount(viewModel.getMaxEffectCount())
        // Only effect items can be selected on the timeline, not the video track.
        timeline.setVideoSelectable(false)
        val board = view.findViewById<BoardView>(R.id.timelineEffectEditorBoardView)
        val imageLoader: ImageLoader by inject { parametersOf(requireContext()) }
        board.setImageLoader(imageLoader)
        board.onActionCallback = boardCallback
        board.visibility = View.VISIBLE
        view.findViewById<PlaybackControllerView>(R.id.playback_controller_view).callback = playbackCallback
        view.findViewById<RecyclerView>(R.id.editor_bottom_bar).adapter = actionsAdapter
        // Runs after every callback is set, so the first values the observers receive land on
        // fully wired views.
        observe(view, timeline, board)
    }

    private fun observe(view: View, timeline: TimelineContainerView, board: BoardView) {
        viewModel.playingLive.observe(viewLifecycleOwner) {
            view.findViewById<PlaybackControllerView>(R.id.playback_controller_view).setPlayButtonActivated(it)
        }
        // Each position in ms moves both the timeline playhead and the board, which shows the
        // objects at that time.
        viewModel.positionLive.toMediator().observe(viewLifecycleOwner) {
            timeline.setPlayerPosition(it.toLong())
            board.setPosition(it.toLong())
        }
        // A null meta is skipped, so the timeline keeps its last thumbnail meta.
        viewModel.metaLive.observe(viewLifecycleOwner) { meta -> meta?.let { timeline.setThumbsMeta(it) } }
        // Launched in the view's lifecycle scope, so collection is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch { viewModel.thumbsFlow.collect { timeline.setThumbs(it) } }
        // The line count is set before the list each time the effects change, and the bottom bar
        // learns whether any exist.
        viewModel.getEffectsLiveData(effectType).observe(viewLifecycleOwner) { effects ->
            timeline.setTimelineCount(viewModel.maxTimelineIndex)
            timeline.setEffectsList(effects)
            actionsAdapter.setHasEffects(effects.isNotEmpty())
        }
        // The board takes a set, so duplicate entries collapse.
        viewModel.effectsLive.observe(viewLifecycleOwner) { board.setEffects(it.toSet()) }
        viewModel.selectedEffectLive.observe(viewLifecycleOwner) {
            timeline.setSelectedEffect(it)
            actionsAdapter.setHasSelectedEffect(it != null)
        }
        // While seeking is not allowed the bottom bar actions are disabled.
        viewModel.canSeekLive.observe(viewLifecycleOwner) { actionsAdapter.setActionsEnabled(it) }
        viewModel.viewportLive.observe(viewLifecycleOwner) { board.screenViewport = it }
    }

    private fun onAction(action: TimelineEffectEditorAction) {
        // Actions not listed fall to else and do nothing; when the activity does not implement
        // EffectActions, Edit and the Add actions do nothing either.
        when (action) {
            is FenneNorTimelineEditorAction.Delete -> viewModel.removeSelectedEffect()
            // Editing a text or sticker happens in the editor that made it, opened by the host.
            is FenneNorTimelineEditorAction.Edit -> viewModel.selectedEffectLive.value?.let {
                (activity as? EffectActions)?.applyEffect(effectType.kotlin, it)
            }
            is FenneNorTimelineEditorAction.AddText -> (activity as? EffectActions)?.applyEffect(FenneNor.TextEffect::class, null)
            is FenneNorTimelineEditorAction.AddSticker -> (activity as? EffectActions)?.applyEffect(FenneNor.StickerEffect::class, null)
            else -> Unit
        }
    }

    /**
     * The text screen hands back the rendered bitmap, its appearance and scale, and the view model
     * adds it as a text effect.
     */
    override fun onTextAppearanceChanged(bitmap: Bitmap, params: TextOnVideoAppearanceParams, scale: Float) =
        viewModel.addTextEffect(bitmap, params, scale)

    override fun onEffectDeselected(effect: FenneNor.TextEffect) = viewModel.dropEffect(effect)

    // An edited text confirmed empty is removed, as the main editor does.
    override fun onEffectSelected(effect: FenneNor.TextEffect) = viewModel.deleteEffect(effect)

    override fun onOverlayDismissed() = Unit

    /**
     * With no unsaved changes the editor closes at once without a dialog; otherwise only the
     * positive answer of the reset dialog discards the changes and closes.
     */
    private fun cancelChanges() {
        if (!viewModel.hasUnsavedChanges()) {
            close()
            return
        }
        // The context is passed through a WeakReference, so the dialog provider holds no strong
        // reference to it.
        viewModel.getConfirmationDialogProvider().show(
            contextRef = WeakReference(requireContext()),
            fragmentManager = childFragmentManager,
            alertType = ConfirmationDialogType.RESET_EFFECTS,
            doOnPositive = {
                viewModel.discardChanges()
                close()
            }
        )
    }

    /**
     * The player is detached before the fragment leaves the back stack, on done, cancel and back
     * alike.
     */
    private fun close() {
        viewModel.detachPlayer()
        parentFragmentManager.popBackStack()
    }

    companion object {
        private const val EXTRA_VIDEO_RANGES = "EXTRA_VIDEO_RANGES"
        private const val EXTRA_EFFECT_UUID = "EXTRA_EFFECT_UUID"
        private const val EXTRA_EFFECT_TYPE = "EXTRA_EFFECT_TYPE"
        /**
         * Public key the parent listens on; the result bundle is always empty.
         */
        const val RESULT_SAVED = "FenneNorEditorFragment.saved"

        /** The editor for the effects of [type], with [effect] (if any) selected once it is shown. */
        fun create(videoRanges: VideoRangeList, effect: FenneNor?, type: KClass<out FenneNor>) =
            FenneNorEditorFragment().apply {
                // The type is stored as its Java Class, which is Serializable, and read back by
                // effectType; the uuid entry is null when no effect is given.
                arguments = bundleOf(
                    EXTRA_VIDEO_RANGES to videoRanges,
                    EXTRA_EFFECT_UUID to effect?.uuid,
                    EXTRA_EFFECT_TYPE to type.java,
                )
            }
    }
}
