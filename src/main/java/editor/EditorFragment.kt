/*
 * Runs the video editor screen. It binds an EditorOverlayView, with its board, surface and
 * timeline, to a shared EditorViewModel and passes the results of user actions to a host that
 * implements OnActionCallback. Input arrives through three anonymous callback objects (actions on
 * applied effects, overlay controls and board gestures), and most of it becomes view model calls.
 * View model state comes back through the LiveData observers and flows registered in observeData
 * and onStart, which push it into the overlay view. The host callback is resolved in onAttach and
 * cleared in onDetach, and the surface goes to the view model in onViewCreated, is released when
 * export starts and when the view is destroyed, and is reattached by restartSurface.
 */
package editor

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.effects.Effect
import com.fenriro.sdk.core.effects.EffectInfo2
import com.fenriro.sdk.core.effects.TimedEffectInfo
import com.fenriro.sdk.core.effects.RenderableEffect
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.veui.data.aspect.AspectSettings
import com.fenriro.sdk.veui.domain.EditorArgs
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import com.fenriro.sdk.veui.domain.effects.FenneNor
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import com.fenriro.sdk.veui.ui.widget.BoardView
import com.fenriro.sdk.veui.ui.widget.EditorOverlayView
import com.fenriro.sdk.veui.ui.widget.ThumbnailsView
import app.media2.ConfirmationDialogConfig as DialogType
import app.media2.ImageLoader
import app.ui.BaseFragment
import app.editor.ConfirmationDialogType
import app.editor.EditorData
import app.effects.DataListener
import app.effects.ExportCallback
import app.effects.PlaybackState
import app.effects.TextOverlayListener
import app.effects3.HttpException as MaskNotAvailableException
import app.effects.MaskNotFoundException
import app.effects3.NotEnoughSpaceException as NoSpaceLeftException
import app.network.EffectException as ServerNotAvailableException
import app.extensions.toMediator as nonNull
import app.extensions.showToastText
import app.effects3.StatusCodeException as MaskFileNotFoundException
import media.MediaException
import app.android.isConnectionFailure
import veui.R
import editor.ActionEffectCallback
import fennenor.editor.FenneNorEditorFragment
import editor.CloseButtonState
import editor.LoadingStatus as ProgressType
import kotlinx.coroutines.flow.collect
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf
import kotlin.reflect.KClass
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Also implements ExportCallback, TextOverlayListener and DataListener, so other components can
 * report export progress, text overlay changes and edited data. Most of those overrides pass
 * straight to the view model; the export ones also swap the surface and editor UI.
 */
internal class EditorFragment : BaseFragment(), ExportCallback, TextOverlayListener, DataListener {

    /**
     * Receiver of editor results on the host side. It is set in onAttach from the parent fragment
     * or the context and is null after onDetach or when neither implements the interface, which is
     * why every call uses ?.
     */
    private var actionCallback: OnActionCallback? = null
    /**
     * Tracks whether viewModel.effectId is non-null and is written only by updateEffectApplying.
     * It gates finishEffectApplying, the timeline-effect position updates and the side effects of
     * the Failed error branch.
     */
    private var effectApplying = false
    /** What onStart observes; onStop removes it, so each start observes once. */
    private val startObserved = mutableListOf<androidx.lifecycle.LiveData<*>>()

    /**
     * Injected on first access with the activity's base context as a parameter, so first use needs
     * the fragment attached to an activity.
     */
    private val imageLoader: ImageLoader by inject { parametersOf(requireActivity().baseContext) }

    override val layoutId: Int get() = R.layout.fragment_editor

    /**
     * sharedViewModel scopes the view model to the activity, so its state outlives this fragment's
     * view and is shared with other fragments of the same activity.
     */
    private val viewModel: EditorViewModel by sharedViewModel()

    /**
     * Read once on first access. It throws IllegalArgumentException when the bundle lacks the
     * parcelable, and requireArguments throws when there is no bundle at all; newInstance writes
     * the matching key.
     */
    private val editorArgs: EditorArgs by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<EditorArgs>("EXTRA_EDITOR_ARGS")
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
    }

    /**
     * LazyThreadSafetyMode.NONE skips locking, so this and the other lazy properties must be read
     * from a single thread. The ranges' data feeds surface setup, timeline invalidation and
     * session restore.
     */
    private val videoRangeList: VideoRangeList by lazy(LazyThreadSafetyMode.NONE) {
        editorArgs.videoRanges
    }

    /**
     * Passed to exportVideo when the user taps next.
     */
    private val applyPipEffects: Boolean by lazy(LazyThreadSafetyMode.NONE) {
        editorArgs.pipApplied
    }

    /**
     * Handles actions on effects already in the editor; setupOverlayView hands it to the overlay.
     */
    private val actionEffectCallback = object : ActionEffectCallback {
        override fun onActionDone(effect: Effect) {
            // Finishing an action writes the effect into the draft right away.
            viewModel.saveDraft(effect)
        }

        override fun onActionClicked(effect: Effect) {
            // Clicks select an effect only in edit mode or carousel management; in any other state
            // they are ignored.
            if (!viewModel.isEditModeStateOrCarouselManagement()) {
                return
            }

            // typeId picks the resolver. 1001 goes to the sticker resolver, 2001 to the text
            // resolver and 2002 to the overlay resolver. Any other id, or a resolver returning
            // null, leaves the selection unchanged. The resolvers also tint the timeline as a side
            // effect.
            val effectInfo = when (effect.typeId) {
                1001 -> resolveStickerEffect(effect)
                2001 -> resolveTextEffect(effect)
                2002 -> resolveOverlayEffect(effect)
                else -> null
            }
            if (null != effectInfo) {
                viewModel.selectEffect(effectInfo)
            }
        }

        override fun onActionPressed(effect: Effect) {
            // A press while an effect is applying ends the application; otherwise the press does
            // nothing.
            if (effectApplying) {
                viewModel.finishEffectApplying()
            }
        }
    }

    /**
     * Receives the overlay's control events: timeline, playback, toolbar buttons, and confirm and
     * cancel.
     */
    private val overlayCallback = object : EditorOverlayView.EditorCallback {
        override fun getScaleFactor(): Float {
            // The overlay reads the timeline scale from the view model on each call.
            return viewModel.getTimelineScale()
        }

        override fun onThumbsParamsChanged(params: ThumbnailsView.ThumbParams) {
            // A change in thumbnail layout re-renders the timeline from the current video ranges.
            viewModel.invalidateTimeline(params, videoRangeList.data)
        }

        private fun setTimelineScale(scale: Float) {
            viewModel.setTimelineScale(scale)
        }

        override fun onNextClick() {
            // Export uses the clip ranges and the PiP flag from the arguments. The view model's
            // completion lambda hands createNew and the draft to the host, if one is attached.
            viewModel.exportVideo(videoRangeList, this@EditorFragment.applyPipEffects) { createNew, data ->
                actionCallback?.onEditorSaved(createNew, data)
            }
        }

        override fun onCancel() {
            if (viewModel.hasChanges()) {
                // Confirmation is asked only when the view model reports changes. Otherwise setState()
                // runs directly.
                showDialog(ConfirmationDialogType.RESET_EFFECTS, {
                    // On confirm the edits are dropped before the overlay returns to its default
                    // state.
                    viewModel.discardChanges()
                    requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).setState(EditorOverlayView.STATE_DEFAULT)
                })
            } else {
                requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).setState(EditorOverlayView.STATE_DEFAULT)
            }
        }

        override fun onTextClick() {
            // The status is completed before leaving for another editor, as in the sticker, music
            // and blur handlers.
            viewModel.statusCompleted()
            // No existing effect is passed, so the object editor starts a new text.
            openFenneNorEditor(FenneNor.TextEffect::class)
        }

        override fun onColorEffectSelected(checkableEffect: CheckableArEffect) {
            applyEffectChange(checkableEffect)
        }

        override fun onInteractionsClick() {
            viewModel.prepareForAddInteractions()
        }

        override fun onTrimClick() {
            showDialog(ConfirmationDialogType.ADJUST_CLIPS, {
                // Only the first camera track is passed on, and it is null when there is none.
                val trackData = viewModel.getMusicTracks(MusicEffectType.CAMERA_TRACK).firstOrNull()
                // Both edit modes end before the host opens the clip adjuster.
                viewModel.exitFlashEditMode()
                viewModel.endEditMode()
                actionCallback?.onEditorAdjustClips(videoRangeList, trackData, viewModel.aspectSettings)
            })
        }

        override fun onConfirmEffect(effectType: Int) {
            when (effectType) {
                // Type 1000 applies a CheckableArEffect built from viewModel.resetEffectIndex
                // through the same path as a color effect pick.
                1000 -> {
                    applyEffectChange(CheckableArEffect(viewModel.resetEffectIndex, false, false))
                }
                // Types 1001, 2001 and 2002 reopen the effects browser. Other types go straight to
                // deselection.
                1001, 2001, 2002 -> {
                    viewModel.openEffectsBrowser()
                }
            }
            // Every confirm ends with the active effect deselected, whatever the type.
            viewModel.deselectActiveEffect()
        }

        override fun onPlayClick() {
            // Only PAUSED starts playback. Any other state, including a null value, pauses.
            if (viewModel.isPlayedVideo.value == PlaybackState.PAUSED) viewModel.playVideo() else viewModel.pauseVideo()
        }

        override fun onSeek(progress: Int) {
            // Seeking writes the position straight into the view model's startPosition LiveData.
            viewModel.startPosition.value = progress
        }

        override fun onSeekStart() {
            // Playback pauses when a seek starts, and onSeekStop does not resume it.
            viewModel.pauseVideo()
        }

        override fun onSeekStop() {
        }

        override fun onSeekProgress(progress: Float) {
            // The seek progress goes through unchanged as the effect intensity.
            viewModel.setEffectIntensity(progress)
        }

        override fun onUndoClick() {
            viewModel.undo()
        }

        private fun changeVideo() {
            viewModel.statusCompleted()
            actionCallback?.onEditorChangeVideo()
        }

        override fun onEffectTypeSelected(effectType: Int) {
            viewModel.selectEffectType(effectType)
        }

        override fun onApplyEffect(effectType: Int) {
            // Only these four types record an interaction effect, together with the overlay's
            // effect history. For every type the status is then completed and the active effect
            // deselected.
            if (effectType == 1000 || effectType == 1001
                || effectType == 2001 || effectType == 2002
            ) {
                viewModel.applyInteractionEffect(
                    effectType,
                    requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).getVideoEffectsHistory()
                )
            }
            viewModel.statusCompleted()
            viewModel.deselectActiveEffect()
        }

        override fun onStickersClick() {
            viewModel.statusCompleted()
            openFenneNorEditor(FenneNor.StickerEffect::class)
        }

        override fun onMusicClick() {
            viewModel.statusCompleted()
            // Music opens through the host with the clip ranges. No session save happens first,
            // unlike blur and the object editors.
            actionCallback?.onEditorOpenEffects(videoRangeList)
        }

        override fun onBackClick() {
            actionCallback?.onEditorClosed()
        }

        override fun onBlurClick() {
            viewModel.statusCompleted()
            // The session is saved first, and the blur editor opens from saveSession's completion
            // lambda.
            viewModel.saveSession { actionCallback?.onEditorOpenBlur(videoRangeList) }
        }
    }

    /**
     * Gesture callbacks from the board that shows placed objects; setupOverlayView assigns it.
     */
    private val boardCallback = object : BoardView.ActionCallback {
        override fun onActionStart(effect: FenneNor) {
            // The overlay's editing interaction stays enabled from onActionStart until onActionEnd
            // or onEffectRemoved turns it off.
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).setEditingInteractionEnabled(true)
            // selectVideo runs only when the view model reports the video as deselected. The end
            // and removal handlers call deselectVideo under the same check.
            if (viewModel.isVideoDeselected()) {
                viewModel.selectVideo()
            }
            viewModel.showEffectParams(effect)
        }

        override fun onTransform(effect: FenneNor, coordinatesParams: FenneNorCoordinatesParams) {
            // Intermediate transforms pass false, and the final one in onActionEnd passes true.
            viewModel.updateEffectParams(effect, coordinatesParams, false)
        }

        override fun onActionEnd(effect: FenneNor, coordinatesParams: FenneNorCoordinatesParams) {
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).setEditingInteractionEnabled(false)
            viewModel.updateEffectParams(effect, coordinatesParams, true)
            if (viewModel.isVideoDeselected()) {
                viewModel.deselectVideo()
            }
        }

        override fun onEffectRemoved(effect: FenneNor) {
            // Removal passes true, as onEffectSelected does.
            viewModel.removeEffect(effect, true)
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).setEditingInteractionEnabled(false)
            if (viewModel.isVideoDeselected()) {
                viewModel.deselectVideo()
            }
        }

        override fun onTap(effect: FenneNor?) {
            // Each tap completes the status first and then dispatches on the subtype. A null
            // effect or any other subtype only shows the effect parameters.
            viewModel.statusCompleted()
            when (effect) {
                is FenneNor.StickerEffect -> openFenneNorEditor(FenneNor.StickerEffect::class, effect)
                is FenneNor.TextEffect -> {
                    requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).showBoardState()
                    openFenneNorEditor(FenneNor.TextEffect::class, effect)
                }
                is FenneNor.InteractionEffect -> {
                    requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).showBoardState()
                    // Interaction effects are edited by the host, after the board state is shown.
                    actionCallback?.onEditorEditFenneNor(effect)
                }
                is FenneNor.BlurEffect -> {
                    viewModel.saveSession { actionCallback?.onEditorOpenBlur(videoRangeList, effect) }
                }
                else -> viewModel.showEffectParams(effect)
            }
        }

        // A getter with no backing field, so the board sees the view model's current video size on
        // every read.
        override val videoSize: Size get() = viewModel.getVideoSize()
    }

    /**
     * Created enabled and registered in onAttach. isBackHandled decides whether it consumes the
     * press.
     */
    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            val handled = isBackHandled()
            if (!handled) {
                // When the editor does not consume the press, the callback disables itself before
                // calling the activity's onBackPressed. The dispatcher then passes the press on
                // instead of calling back into this handler.
                isEnabled = false
                activity?.onBackPressed()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment comes before the host context. When neither implements
        // OnActionCallback, the field stays null and a wtf log records the cause.
        actionCallback = when {
            parentFragment is OnActionCallback -> parentFragment as OnActionCallback
            this.context is OnActionCallback -> this.context as OnActionCallback
            this.context == null -> {
                Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                null
            }
            else -> {
                Log.wtf(javaClass.simpleName, "Can not get ${OnActionCallback::class.java.simpleName} callback")
                null
            }
        }
        // Registered with this fragment as lifecycle owner, so the dispatcher uses it only while
        // the fragment is at least STARTED and drops it on destroy.
        requireActivity().onBackPressedDispatcher.addCallback(this@EditorFragment, backPressCallback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opened on a restored session (the last session or a draft): its effects come back, once.
        if (savedInstanceState == null && requireArguments().getBoolean("EXTRA_SESSION_WAS_RESTORED")) viewModel.restoreSession(videoRangeList.data)
        // Objects saved by the object editor's or the blur editor's Done come back as the session's objects and timed effects.
        parentFragmentManager.setFragmentResultListener(FenneNorEditorFragment.RESULT_SAVED, this) { _, _ -> viewModel.restoreSession(videoRangeList.data) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.d("VEFragmentsFlow", "EditorFragment - onViewCreated")
        setupOverlayView()

        // The surface holder and clip data reach the view model after the overlay is configured
        // and before the observers start.
        viewModel.setSurfaceHolder(
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).getSurfaceHolder(),
            videoRangeList.data
        )
        observeData()

        // If the view is already laid out, the board size is read now. Otherwise a one-shot
        // listener reads it after the next layout, so setCameraSize does not get the zero size of
        // an unmeasured board.
        if (view.isLaidOut && !view.isLayoutRequested) {
            val boardSize = Size(
                requireView().findViewById<BoardView>(R.id.editorBoardView).width,
                requireView().findViewById<BoardView>(R.id.editorBoardView).height,
            )
            viewModel.setCameraSize(boardSize)
        } else {
            view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removed first, so the camera size is set once for each view creation, even
                    // when later layouts occur.
                    view.removeOnLayoutChangeListener(this)
                    val boardSize = Size(
                        requireView().findViewById<BoardView>(R.id.editorBoardView).width,
                        requireView().findViewById<BoardView>(R.id.editorBoardView).height,
                    )
                    viewModel.setCameraSize(boardSize)
                }
            })
        }
    }

    /**
     * Every direct child of the overlay receives window insets except the progress container, the
     * board and the effect actions layout.
     */
    override val insetsTargets: Sequence<View> get() {
        val view = requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView)
        return view.children
            .filter {
                it != requireView().findViewById<FrameLayout>(R.id.progressContainer) &&
                        it != requireView().findViewById<BoardView>(R.id.editorBoardView) &&
                        it != requireView().findViewById<LinearLayout>(R.id.effectActionsLayout)
            }
    }

    override fun onInsetsApplied() {
        // The overlay returns to its default state only once the fragment is started. Insets
        // applied earlier leave the state as it is.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).setState(EditorOverlayView.STATE_DEFAULT)
        }
    }

    override fun onDataChanged(params: EditorData) {
        // Edited data from the listener is saved as an effect in the view model.
        viewModel.saveEffect(params)
    }

    override fun onEffectSelected(effect: FenneNor.TextEffect) {
        // Selecting a text effect removes it from the view model with true, as the board's removal
        // does.
        viewModel.removeEffect(effect, true)
    }

    override fun onTextAppearanceChanged(
        bitmap: Bitmap,
        appearanceParams: TextOnVideoAppearanceParams,
        startTime: Float
    ) {
        // The rendered text bitmap, its appearance and its start time go to the view model.
        viewModel.updateTextOnVideoStickerOverlay(bitmap, appearanceParams, startTime)
    }

    override fun onEffectDeselected(effect: FenneNor.TextEffect) {
        viewModel.deselectEffect(effect)
    }

    override fun onExportFinished() {
        // When export finishes, the surface is reattached and the editor UI is shown again.
        restartSurface()
    }

    override fun onOverlayDismissed() {
        // Dismissing an overlay goes through the same started-state check as insets.
        onInsetsApplied()
    }

    override fun onExportStarted() {
        // Export selects the video, hides the surface, releases it and hides the options and
        // board. restartSurface undoes these steps when export finishes or stops.
        viewModel.selectVideo()
        requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView)
            .findViewById<SurfaceView>(R.id.editorSurfaceView).visibility = View.GONE
        viewModel.releaseSurface(requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).getSurfaceHolder())
        requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).setEditorOptionsVisible(false)
        requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).setBoardVisible(false)
    }

    override fun onExportStopped(cancelled: Boolean) {
        if (cancelled) {
            // A cancelled export releases the surface before the restart. In both cases the
            // surface is then reattached.
            viewModel.releaseSurface(requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).getSurfaceHolder())
        }
        restartSurface()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The surface holder is released each time the view is destroyed, whether or not an export
        // ran.
        viewModel.releaseSurface(requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).getSurfaceHolder())
    }

    /**
     * Returns false only on the last branch, after endEditMode(). Every other path consumes the
     * press. The branches are ordered, so the checks on isAnimationInProgress, isEffectEditingState and isDefaultState win over the blur and
     * draft checks.
     */
    fun isBackHandled(): Boolean {
        // The press starts out consumed. While an overlay animation runs, nothing else happens and
        // the press stays consumed.
        var handled = true
        if (!requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).isAnimationInProgress) {
            if (requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).isEffectEditingState) {
                // Effect editing is cancelled through the same path as the cancel button,
                // including its confirmation dialog.
                overlayCallback.onCancel()
            } else if (!requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).isDefaultState) {
                requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).setState(EditorOverlayView.STATE_DEFAULT)
            } else if (!viewModel.isBlurBackgroundCleared && !viewModel.isBlurBackgroundDirty) {
                // An edited draft leaves after a RESET_ALL confirmation when
                // isDiscardAvailableOnEmptyAction is true, and immediately otherwise. Both paths
                // leave flash edit mode and tell the host the editor closed.
                if (viewModel.isDraftEdited) {
                    val exit: () -> Unit = {
                        viewModel.exitFlashEditMode()
                        actionCallback?.onEditorClosed()
                    }
                    if (viewModel.isDiscardAvailableOnEmptyAction) {
                        showDialog(ConfirmationDialogType.RESET_ALL, exit)
                    } else {
                        exit()
                    }
                } else if (viewModel.isSuggestingDraftEdited) {
                    val exit = { leaveWithName: Boolean ->
                        viewModel.leaveSuggestedDraftEdited(leaveWithName)
                    }
                    // With a transition, its confirm path leaves without the name and its reset
                    // path with it. Without a transition the name is dropped.
                    if (viewModel.isOpenedForEditing && viewModel.isCloseByInputFieldTypingEnabled) {
                        runWithTransition({ exit(false) }, { exit(true) })
                    } else {
                        exit(false)
                    }
                } else {
                    // Nothing to keep: edit mode ends and false goes back to the callback, which
                    // passes the press to the activity.
                    viewModel.endEditMode()
                    handled = false
                }
            }
        }
        return handled
    }

    override fun onStart() {
        super.onStart()
        Log.d("VEFragmentsFlow", "EditorFragment - onStart")

        // Taken from the overlay's current state before edit mode starts. It is true for the
        // default, luts and board states.
        val isOptionsDialogOpen =
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).isDefaultState
                    || requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).isLutsState
                    || requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).isBoardState
        // True only when the overlay's viewState equals 100.
        val isDraftExists =
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).viewState == 100
        viewModel.startEditMode(isOptionsDialogOpen, isDraftExists)

        requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).setBoardGesturesEnabled(true)
        // nonNull wraps the LiveData, and the wrapper is what goes into startObserved. So onStop
        // removes observers from that wrapper, and the next onStart adds new ones.
        startObserved += viewModel.colorEffectsState.nonNull().apply {
            observeWith(viewLifecycleOwner) { state -> applyEffectsState(state) }
        }
        startObserved += viewModel.objectEffects.nonNull().apply {
            observeWith(viewLifecycleOwner) { requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).setObjectEffects(it) }
        }
    }

    override fun onStop() {
        super.onStop()
        Log.d("VEFragmentsFlow", "EditorFragment - onStop")

        // The view model's playback listener is dropped while the fragment is stopped.
        viewModel.removePlaybackListener()

        requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).setBoardGesturesEnabled(false)
        // Removes only what onStart added. The observers from observeData stay until the view
        // lifecycle ends.
        startObserved.forEach { it.removeObservers(viewLifecycleOwner) }
        startObserved.clear()
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that no host call happens after detach. Edit mode exits with the attachment,
        // not with the view.
        actionCallback = null
        viewModel.exitEditMode()
    }

    /**
     * Returns null when the effect has no provider or the provider yields something other than
     * RenderableEffect. The overlay color is set only on a match.
     */
    private fun resolveStickerEffect(effect: Effect): EffectInfo2? {
        var effectInfo: RenderableEffect? = null
        // A provider that returns null also yields null, and no warning is logged.
        val provided = effect.provider?.provide()
        if (provided != null) {
            if (provided is RenderableEffect) {
                // The timeline is tinted with the effect's color before the effect is returned for
                // selection.
                requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).applyTimelineEffect(getEffectColor(effect))
                effectInfo = provided
            } else {
                Log.w("EditorFragment", "Not supported effect $effect")
            }
        }
        return effectInfo
    }

    /**
     * Same as resolveStickerEffect, but it accepts TimedEffectInfo.
     */
    private fun resolveOverlayEffect(effect: Effect): EffectInfo2? {
        var effectInfo: TimedEffectInfo? = null
        // Type 2002 reaches this resolver. Any provided value that is not a TimedEffectInfo is
        // logged as unsupported.
        val provided = effect.provider?.provide()
        if (provided != null) {
            if (provided is TimedEffectInfo) {
                requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).applyTimelineEffect(getEffectColor(effect))
                effectInfo = provided
            } else {
                Log.w("EditorFragment", "Not supported effect $effect")
            }
        }
        return effectInfo
    }

    /**
     * Accepts RenderableEffect, the same type as the sticker resolver.
     */
    private fun resolveTextEffect(effect: Effect): EffectInfo2? {
        var effectInfo: RenderableEffect? = null
        val provided = effect.provider?.provide()
        if (provided != null) {
            if (provided is RenderableEffect) {
                requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).applyTimelineEffect(getEffectColor(effect))
                effectInfo = provided
            } else {
                Log.w("EditorFragment", "Not supported effect $effect")
            }
        }
        return effectInfo
    }

    private fun openFenneNorEditor(clazz: KClass<out FenneNor>, effect: FenneNor? = null) {
        // The router gets a weak reference to this fragment, so it does not keep it alive.
        // Saved first: the object editor reads the session's objects, and the main editor restores the session on its Done.
        viewModel.saveSession { viewModel.getRouter().launchEffectEditor(WeakReference(this), clazz, effect, videoRangeList) }
    }

    private fun applyEffectChange(checkableEffect: CheckableArEffect) {
        // The status is started before the index changes. When checked is true the effect resets
        // instead of setting the effect.
        viewModel.statusStarted(checkableEffect)
        if (!checkableEffect.checked) {
            viewModel.setEffectIndex(checkableEffect.arEffect)
        } else {
            viewModel.reset()
        }
    }

    private fun showError(err: Exception) {
        // The toast uses the context of the editor's parent view, and its text comes from
        // getErrorMessage.
        val container = requireView().findViewById<FrameLayout>(R.id.editorParentView)
        container.context.showToastText(getErrorMessage(err))
    }

    private fun handleDialogEvent(command: EditorViewModel.DialogAction) {
        // ShowDialog opens the confirmation dialog with the event's callbacks. DoActionNext runs
        // its callback at once, with no dialog.
        when (command) {
            is EditorViewModel.DialogAction.ShowDialog -> showDialog(command.type, command.confirm, command.reset)
            is EditorViewModel.DialogAction.DoActionNext -> command.callback.invoke()
        }
    }

    private fun showErrorMessage(error: MediaException) {
        // The when expression covers Unavailable, ServerException and Failed. Only Failed has side
        // effects, and only while an effect is applying: the timeline effect is committed and the
        // error data is reported.
        val message = when (error) {
            is MediaException.Unavailable -> getString(R.string.err_effect_not_available)
            is MediaException.ServerException -> getString(R.string.err_effect_apply_failed)
            is MediaException.Failed -> {
                if (effectApplying) {
                    requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).commitTimelineEffect()
                    viewModel.onEffectError(error.data)
                }
                getString(R.string.err_effect_apply_failed)
            }
        }
        val container = requireView().findViewById<FrameLayout>(R.id.editorParentView)
        container.context.showToastText(message)
    }

    private fun getEffectColor(effect: Effect): Int {
        // An explicit color wins. Otherwise the colorRes resource is resolved, falling back
        // to the default gray resource when colorRes is null.
        return effect.colorInt ?: ContextCompat.getColor(requireContext(), effect.colorRes ?: R.color.dark_gray_1C1B1F)
    }

    private fun getErrorMessage(e: Exception): String {
        // Checks run in order. For example, an exception that is a NoSpaceLeftException and for
        // which isConnectionFailure is true shows the network message. Exceptions that match no
        // case show their own message, or the generic text when the message is null.
        return when {
            e.isConnectionFailure() -> getString(R.string.exception_msg_network_unavailable)
            e is MaskFileNotFoundException || e is MaskNotFoundException -> getString(R.string.exception_msg_mask_is_not_found)
            e is NoSpaceLeftException -> getString(R.string.exception_msg_no_space_left)
            e is MaskNotAvailableException -> getString(R.string.exception_msg_mask_is_not_available)
            e is ServerNotAvailableException -> getString(R.string.exception_msg_server_is_not_available)
            else -> e.message ?: getString(R.string.exception_msg_unknown_error)
        }
    }

    private fun handleSaveStatus(state: EditorViewModel.EditorState) {
        // ExportingState and ErrorState show or hide the SAVING wait dialog. PlayingState and
        // CancelledState show the LOADING one, and IdleState and LoadedState hide it.
        val actor = requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView)
        when (state) {
            EditorViewModel.EditorState.ExportingState -> actor.setWaitDialogState(true, ProgressType.SAVING)
            EditorViewModel.EditorState.ErrorState -> actor.setWaitDialogState(false, ProgressType.SAVING)
            EditorViewModel.EditorState.PausedState -> {
                // PausedState leaves the dialog alone. It starts the PiP export and then closes
                // the editor through the host.
                viewModel.exportPiP()
                actionCallback?.onEditorClosed()
            }
            EditorViewModel.EditorState.PlayingState, EditorViewModel.EditorState.CancelledState -> {
                actor.setWaitDialogState(true, ProgressType.LOADING)
            }
            EditorViewModel.EditorState.IdleState, EditorViewModel.EditorState.LoadedState -> {
                actor.setWaitDialogState(false, ProgressType.LOADING)
            }
        }
    }

    private fun setupOverlayView() {
        val actor = requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView)
        // Editing an existing draft shows the drafts close button; otherwise the normal one is
        // shown.
        actor.setCloseButtonState(
            if (viewModel.isOpenedForEditing) CloseButtonState.DRAFTS else CloseButtonState.NORMAL
        )
        // Callbacks are assigned in onViewCreated before observeData starts pushing state, so
        // overlay events reach this fragment once observers run.
        actor.callback = overlayCallback
        // Each feature toggle comes from the view model's editor feature config or from its allow
        // flags.
        actor.setSupportsConfigView(viewModel.getEditorFeatureConfig().showEditorConfig)
        actor.setConfig(viewModel.effectsVersionInfo)
        actor.setSupportsTimeEffects(viewModel.isTimeEffectsAllowed)
        actor.setSupportsVisualEffects(viewModel.isVisualEffectsAllowed)
        // Mask effects stay off whenever editorArgs.saveDrafts is true, even if the view model allows
        // them.
        actor.setSupportsMaskEffects(viewModel.isMaskEffectsAllowed && !editorArgs.saveDrafts)
        actor.setSupportsMusicMixer(viewModel.getEditorFeatureConfig().editorSupportsMusicMixer)
        actor.setSupportsColorEffects(viewModel.getEditorFeatureConfig().hasEditorFenriroColorEffectsAssetsPath)
        actor.setSupportsTextOnVideo(viewModel.getEditorFeatureConfig().supportsTextOnVideo)
        actor.setSupportsInteractions(viewModel.getEditorFeatureConfig().hasAnyInteraction)
        actor.setSupportsStickersInteractions(viewModel.getEditorFeatureConfig().supportsStickersOnVideo)
        actor.setSupportsBlurEffects(viewModel.getEditorFeatureConfig().supportsBlurEffect)
        actor.setActionEffectCallback(actionEffectCallback)
        actor.boardCallback = boardCallback
        actor.setImageLoader(imageLoader)
    }

    private fun showNoSpaceMessage() {
        val container = requireView().findViewById<FrameLayout>(R.id.editorParentView)
        // Shown each time editorEventSingle delivers unhandled content, whatever that content is.
        container.context.showToastText(getString(R.string.err_no_space_left))
    }

    private fun applyEffectsState(state: EditorViewModel.AppliedEffectsState) {
        // Copies each applied flag onto the overlay's matching indicator, for example
        // isOverlayApplied drives setStickerApplied.
        val actor = requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView)
        actor.setColorEffectsApplied(state.isColorEffectsApplied)
        actor.setVisualEffectsApplied(state.isVisualEffectsApplied)
        actor.setMaskEffectsApplied(state.isMaskEffectsApplied)
        actor.setTimeEffectsApplied(state.isTimeEffectsApplied)
        actor.setMusicApplied(state.isAudioTrackApplied)
        actor.setTextApplied(state.isTextApplied)
        actor.setStickerApplied(state.isOverlayApplied)
        actor.setInteractionEffectApplied(state.isInteractionFxApplied)
        actor.setBlurApplied(state.isBlurFxApplied)
    }

    private fun observeData() {
        // Called once for each view creation from onViewCreated. Every observer here is bound to
        // viewLifecycleOwner, so it ends with the view.
        viewModel.colorEffects.nonNull().observeWith(viewLifecycleOwner) { effects ->
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).setColorEffects(effects)
        }
        // Export errors arrive wrapped in events, and nothing is shown when getContentIfNotHandled
        // returns null.
        viewModel.exportException.observe(viewLifecycleOwner) { event ->
            event?.getContentIfNotHandled()?.let {
                showError(it)
            }
        }
        // Playback controls are enabled for every state except PAUSED and USER_TRACKING_TIMELINE.
        viewModel.isPlayedVideo.nonNull().observeWith(viewLifecycleOwner) { state ->
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView)
                .setPlaybackEnabled(state != PlaybackState.PAUSED && state != PlaybackState.USER_TRACKING_TIMELINE)
        }
        viewModel.timelineMeta.nonNull().observeWith(viewLifecycleOwner) { meta ->
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).setThumbsMeta(meta)
        }
        // This collects on the view's scope. The view is still accessed with a safe call.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            // launchWhenStarted suspends this collection while the view lifecycle is below
            // STARTED.
            viewModel.timeline.collect {
                view?.findViewById<EditorOverlayView>(R.id.editorOverlayView)?.setThumbs(it)
            }
        }
        viewModel.position.nonNull().observeWith(viewLifecycleOwner) { positionMs ->
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).setProgressPosition(positionMs)
            // The position is forwarded to updateTimelineEffect() only while an effect is being applied.
            if (effectApplying) {
                requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).updateTimelineEffect(positionMs)
            }
        }
        // Observed without nonNull because null matters here: it ends effect application.
        viewModel.effectId.observe(viewLifecycleOwner) {
            updateEffectApplying(it)
        }
        viewModel.duration.nonNull().observeWith(viewLifecycleOwner) { durationMs ->
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).setDuration(durationMs)
        }
        // canApplyEffects controls whether the undo button is visible.
        viewModel.canApplyEffects.nonNull().observeWith(viewLifecycleOwner) { applied ->
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).setUndoVisible(applied)
        }
        viewModel.effectsData.nonNull().observeWith(viewLifecycleOwner) { effectsData ->
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).setEffects(effectsData)
        }
        viewModel.effectsHistory.nonNull().observeWith(viewLifecycleOwner) { history ->
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).setEffectsHistory(history)
        }
        viewModel.editorEventSingle.nonNull().observeWith(viewLifecycleOwner) { event ->
            if (event.getContentIfNotHandled() != null) {
                showNoSpaceMessage()
            }
        }
        viewModel.effectError.nonNull().observe(viewLifecycleOwner) { event ->
            event?.getContentIfNotHandled()?.let {
                showErrorMessage(it)
            }
        }
        // An action event shows the board state before the host is notified.
        viewModel.editorActionEvent.nonNull().observeWith(viewLifecycleOwner) { event ->
            if (event.getContentIfNotHandled() != null) {
                requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).showBoardState()
                actionCallback?.onEditorActionEvent()
            }
        }
        // The interaction picked in that sheet opens the interaction editor.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.btnInteractionFLow.collect { event ->
                if (event?.getContentIfNotHandled() != null) actionCallback?.onAddInteraction()
            }
        }
        viewModel.screenViewport.nonNull().observeWith(viewLifecycleOwner) {
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).screenViewport = it
        }
        viewModel.dialogAction.nonNull().observe(viewLifecycleOwner) { event ->
            event?.getContentIfNotHandled()?.let {
                handleDialogEvent(it)
            }
        }
        // Editor state is handled only while the view lifecycle is at least RESUMED, and
        // handleSaveStatus may close the editor from here.
        viewLifecycleOwner.lifecycleScope.launchWhenResumed {
            viewModel.editorState.collect {
                handleSaveStatus(it)
            }
        }
    }

    private fun updateEffectApplying(id: UUID?) {
        // clearTimelineEffect() fires only on the change from applying to not applying, so it must run before the
        // flag is overwritten.
        if (effectApplying && id == null) {
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).clearTimelineEffect()
        }
        // The fragment flag and the overlay flag are always set together. A UUID sets both to
        // true, and null sets both to false.
        effectApplying = id != null
        requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).isEffectApplying = id != null
    }

    private fun restartSurface() {
        // If the callback arrives with no view, the surface work is skipped, but deselection of
        // the active effect still runs.
        view?.findViewById<EditorOverlayView>(R.id.editorOverlayView)?.let {
            viewModel.setCameraSurface(it.getSurfaceHolder(), videoRangeList.data)
            it.findViewById<SurfaceView>(R.id.editorSurfaceView).visibility = View.VISIBLE
            it.setEditorOptionsVisible(true)
            it.setBoardVisible(true)
        }
        viewModel.deselectActiveEffect()
    }

    private fun runWithTransition(confirm: () -> Unit, reset: () -> Unit) {
        // Runs the view model's transition animator on the root view and the overlay's back button
        // view, passing both callbacks.
        viewModel.transitionAnimator.run(
            requireView(),
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView)
                .findViewById<AppCompatImageView>(R.id.editorBackView),
            confirm,
            reset
        )
    }

    private fun showDialog(type: DialogType, confirm: () -> Unit = {}, reset: () -> Unit = {}) {
        // The context is passed weakly and the dialog is hosted by childFragmentManager. With the
        // defaults, either button does nothing.
        viewModel.alertShower.show(
            WeakReference(requireContext()),
            childFragmentManager,
            type,
            doOnPositive = confirm,
            doOnNegative = reset
        )
    }

    /**
     * Implemented by the parent fragment or the hosting activity, as resolved in onAttach. Every
     * call goes through the nullable actionCallback.
     */
    interface OnActionCallback {
        fun onEditorSaved(createNew: Boolean, data: Draft?)

        fun onEditorChangeVideo()

        fun onEditorOpenEffects(videoRangeList: VideoRangeList)

        fun onEditorEditFenneNor(fenneNor: FenneNor.InteractionEffect)

        /**
         * fenneNor is null when blur opens from the toolbar and set when a placed blur effect is
         * tapped.
         */
        fun onEditorOpenBlur(
            videoRangeList: VideoRangeList,
            fenneNor: FenneNor.BlurEffect? = null
        )

        fun onEditorActionEvent()

        fun onAddInteraction()

        /**
         * trackData is the first camera track or null, and aspectSettings comes from the view
         * model.
         */
        fun onEditorAdjustClips(
            videoRangeList: VideoRangeList,
            trackData: TrackData?,
            aspectSettings: AspectSettings
        )

        fun onEditorClosed()
    }

    companion object {
        /**
         * Arguments are stored under the key editorArgs reads. A missing key makes that read
         * throw. [sessionWasRestored] marks an editor opened on a restored session.
         */
        fun newInstance(args: EditorArgs, sessionWasRestored: Boolean = false) = EditorFragment().apply {
            arguments = bundleOf("EXTRA_EDITOR_ARGS" to args, "EXTRA_SESSION_WAS_RESTORED" to sessionWasRestored)
        }
    }
}
