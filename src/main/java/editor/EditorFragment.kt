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
import androidx.core.view.isLaidOut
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
import common.DialogType
import app.media2.ImageLoader
import app.ui.BaseFragment
import app.editor.ConfirmationDialogType
import domain.EffectParams
import app.effects.DataListener
import effects.ExportCallback
import app.effects.PlaybackState
import app.effects.TextOverlayListener
import exceptions.MaskNotAvailableException
import exceptions.MaskNotFoundException
import exceptions.NoSpaceLeftException
import exceptions.ServerNotAvailableException
import app.extensions.toMediator as nonNull
import app.extensions.showToastText
import masks.MaskFileNotFoundException
import media.MediaException
import network.isConnectionFailure
import veui.R
import editor.ActionEffectCallback
import widgets.CloseButtonState
import widgets.ProgressType
import kotlinx.coroutines.flow.collect
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf
import kotlin.reflect.KClass
import java.lang.ref.WeakReference
import java.util.UUID

internal class EditorFragment : BaseFragment(), ExportCallback, TextOverlayListener, DataListener {

    private var actionCallback: OnActionCallback? = null
    private var effectApplying = false

    /**
     * Resolved on first access, which calls requireActivity(), so it must not be read before the
     * fragment is attached.
     */
    private val imageLoader: ImageLoader by inject { parametersOf(requireActivity().baseContext) }

    override fun getLayoutId(): Int = R.layout.fragment_editor

    private val viewModel: EditorViewModel by sharedViewModel()

    /**
     * Read once, on first use, from the arguments set by newInstance under the same key. Fails
     * fast if the fragment was created without them. NONE mode assumes main-thread access only.
     */
    private val editorArgs: EditorArgs by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<EditorArgs>("EXTRA_EDITOR_ARGS")
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
    }

    private val videoRangeList: VideoRangeList by lazy(LazyThreadSafetyMode.NONE) {
        editorArgs.c()
    }

    private val applyPipEffects: Boolean by lazy(LazyThreadSafetyMode.NONE) {
        editorArgs.b()
    }

    private val actionEffectCallback = object : ActionEffectCallback {
        override fun onActionDone(effect: Effect) {
            viewModel.saveDraft(effect)
        }

        override fun onActionClicked(effect: Effect) {
            // Clicks are ignored outside edit mode or carousel management.
            if (!viewModel.isEditModeStateOrCarouselManagement()) {
                return
            }

            // Type codes other than these three produce no selection.
            val effectInfo = when (effect.typeId) {
                1001 -> resolveStickerEffect(effect)
                2001 -> resolveTextEffect(effect)
                2002 -> resolveOverlayEffect(effect)
                else -> null
            }
            // A null result means the provider was missing or returned an unexpected type, so
            // nothing is selected.
            if (null != effectInfo) {
                viewModel.selectEffect(effectInfo)
            }
        }

        override fun onActionPressed(effect: Effect) {
            // Pressing an action ends an in-progress effect application. Otherwise the press is
            // ignored.
            if (effectApplying) {
                viewModel.finishEffectApplying()
            }
        }
    }

    private val overlayCallback = object : EditorOverlayView.b_2 {
        override fun a(): Float {
            return viewModel.getTimelineScale()
        }

        override fun b(params: ThumbnailsView.b_2) {
            viewModel.invalidateTimeline(params, videoRangeList.a())
        }

        override fun c(scale: Float) {
            viewModel.setTimelineScale(scale)
        }

        override fun d() {
            viewModel.exportVideo(videoRangeList, this@EditorFragment.applyPipEffects) { createNew, data ->
                actionCallback?.onEditorSaved(createNew, data)
            }
        }

        override fun e() {
            if (viewModel.hasChanges()) {
                // Confirmation is asked only when the view model reports changes. Otherwise b0()
                // runs directly.
                showDialog(ConfirmationDialogType.RESET_EFFECTS, {
                    requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).b0()
                })
            } else {
                requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).b0()
            }
        }

        override fun f() {
            viewModel.statusCompleted()
            openFenneNorEditor(FenneNor.c_2::class)
        }

        override fun g(versionNum: Int) {
            viewModel.changeFxVersion(versionNum)
        }

        override fun h(checkableEffect: CheckableArEffect) {
            applyEffectChange(checkableEffect)
        }

        override fun i() {
            viewModel.prepareForAddInteractions()
        }

        override fun j() {
            showDialog(ConfirmationDialogType.ADJUST_CLIPS, {
                // The first camera track is read before edit mode ends, then passed on together
                // with the current aspect settings.
                val trackData = viewModel.getMusicTracks(MusicEffectType.CAMERA_TRACK).firstOrNull()
                viewModel.exitFlashEditMode()
                viewModel.endEditMode()
                actionCallback?.onEditorAdjustClips(videoRangeList, trackData, viewModel.aspectSettings)
            })
        }

        override fun k(effectType: Int) {
            when (effectType) {
                1000 -> {
                    // Code 1000 re-applies the view model's reset index, and the two false flags
                    // mean it is routed to setEffectIndex rather than reset().
                    applyEffectChange(CheckableArEffect(viewModel.resetEffectIndex, false, false))
                }
                1001, 2001, 2002 -> {
                    viewModel.openEffectsBrowser()
                }
            }
            // Deselection runs for every code, including ones matched by no branch.
            viewModel.deselectActiveEffect()
        }

        override fun l() {
            viewModel.playVideo()
        }

        override fun m() {
            viewModel.pauseVideo()
        }

        override fun n() {
            viewModel.selectRecentEffect()
        }

        override fun o() {
            viewModel.statusCompleted()
            actionCallback?.onEditorChangeVideo()
        }

        override fun p(effectType: Int) {
            viewModel.selectEffectType(effectType)
        }

        override fun q(effectType: Int) {
            // Only these four codes record an interaction effect. Completion and deselection run
            // for any code.
            if (effectType == 1000 || effectType == 1001
                || effectType == 2001 || effectType == 2002
            ) {
                viewModel.applyInteractionEffect(
                    effectType,
                    requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).videoEffectsHistory
                )
            }
            viewModel.statusCompleted()
            viewModel.deselectActiveEffect()
        }

        override fun r() {
            viewModel.statusCompleted()
            openFenneNorEditor(FenneNor.b_2::class)
        }

        override fun s() {
            viewModel.statusCompleted()
            actionCallback?.onEditorOpenEffects(videoRangeList)
        }

        override fun t() {
            actionCallback?.onEditorClosed()
        }

        override fun u() {
            viewModel.statusCompleted()
            actionCallback?.onEditorOpenBlur(videoRangeList)
        }
    }

    private val boardCallback = object : BoardView.d_2 {
        override fun a(effect: FenneNor) {
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).W(true)
            // Dragging needs a selected video, so a deselected video is selected for the gesture.
            // d and e deselect it again under the same router check.
            if (viewModel.getRouter().isVideoDeselected()) {
                viewModel.selectVideo()
            }
            viewModel.showEffectParams(effect)
        }

        override fun c(effect: FenneNor, coordinatesParams: FenneNorCoordinatesParams) {
            viewModel.updateEffectParams(effect, coordinatesParams, false)
        }

        override fun d(effect: FenneNor, coordinatesParams: FenneNorCoordinatesParams) {
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).W(false)
            // The final update passes true. Intermediate moves in c pass false.
            viewModel.updateEffectParams(effect, coordinatesParams, true)
            if (viewModel.getRouter().isVideoDeselected()) {
                viewModel.deselectVideo()
            }
        }

        override fun e(effect: FenneNor) {
            viewModel.removeEffect(effect, true)
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).W(false)
            if (viewModel.getRouter().isVideoDeselected()) {
                viewModel.deselectVideo()
            }
        }

        override fun b(effect: FenneNor?) {
            viewModel.statusCompleted()
            // A null effect falls through to the else branch and is passed to showEffectParams as
            // null.
            when (effect) {
                is FenneNor.b_2 -> openFenneNorEditor(FenneNor.b_2::class, effect)
                is FenneNor.c_2 -> {
                    requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).Y()
                    openFenneNorEditor(FenneNor.c_2::class, effect)
                }
                is FenneNor.a_2 -> {
                    requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).Y()
                    actionCallback?.onEditorEditFenneNor(effect)
                }
                is FenneNor.BlurEffect -> {
                    actionCallback?.onEditorOpenBlur(videoRangeList, effect)
                }
                else -> viewModel.showEffectParams(effect)
            }
        }

        override fun getVideoSize(): Size = viewModel.getVideoSize()
    }

    /**
     * Starts enabled, so this fragment gets the first chance at every back press while its
     * lifecycle is at least STARTED.
     */
    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            val handled = isBackHandled()
            if (!handled) {
                // The callback must be disabled before re-dispatching. While it is enabled, the
                // activity's back handling would route straight back into this callback and
                // recurse.
                isEnabled = false
                activity?.onBackPressed()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment that implements the callback wins over the host context. When neither
        // does, the callback stays null and every call through it becomes a no-op.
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
        // Registered with this fragment as lifecycle owner, so it is active only while the
        // fragment is started and is removed when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this@EditorFragment, backPressCallback)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.d("VEFragmentsFlow", "EditorFragment - onViewCreated")
        setupOverlayView()

        viewModel.setSurfaceHolder(
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).surfaceHolder,
            videoRangeList.a()
        )
        observeData()

        // Before the first layout the board reports 0x0. The size is read now only when a finished
        // layout exists, otherwise it is read on the next layout pass.
        if (view.isLaidOut && !view.isLayoutRequested) {
            val boardSize = Size(
                requireView().findViewById<BoardView>(R.id.videoEffectsBoard).width,
                requireView().findViewById<BoardView>(R.id.videoEffectsBoard).height,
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
                    // Removed on the first call, so the camera size is set once per view creation.
                    view.removeOnLayoutChangeListener(this)
                    val boardSize = Size(
                        requireView().findViewById<BoardView>(R.id.videoEffectsBoard).width,
                        requireView().findViewById<BoardView>(R.id.videoEffectsBoard).height,
                    )
                    viewModel.setCameraSize(boardSize)
                }
            })
        }
    }

    /**
     * The sequence is filtered lazily, so the excluded children are looked up again each time it
     * is consumed, and the view must still exist then.
     */
    override fun getInsetsTargets(): Sequence<View> {
        val view = requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView)
        return view.children
            .filter {
                it != requireView().findViewById<FrameLayout>(R.id.progressContainer) &&
                        it != requireView().findViewById<BoardView>(R.id.videoEffectsBoard) &&
                        it != requireView().findViewById<LinearLayout>(R.id.effectActionsLayout)
            }
    }

    override fun onInsetsApplied() {
        // Skipped before onStart. onOverlayDismissed reuses this check.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).b0()
        }
    }

    override fun onDataChanged(params: EffectParams) {
        viewModel.saveEffect(params)
    }

    override fun onEffectSelected(effect: FenneNor.c_2) {
        viewModel.removeEffect(effect, true)
    }

    override fun onTextAppearanceChanged(
        bitmap: Bitmap,
        appearanceParams: TextOnVideoAppearanceParams,
        startTime: Float
    ) {
        viewModel.updateTextOnVideoStickerOverlay(bitmap, appearanceParams, startTime)
    }

    override fun onEffectDeselected(effect: FenneNor.c_2) {
        viewModel.deselectEffect(effect)
    }

    override fun onExportFinished() {
        restartSurface()
    }

    override fun onOverlayDismissed() {
        onInsetsApplied()
    }

    /**
     * The surface is hidden and released before export, so the player no longer renders into it.
     * restartSurface() reverses this.
     */
    override fun onExportStarted() {
        viewModel.selectVideo()
        requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView)
            .findViewById<SurfaceView>(R.id.editorSurfaceView).visibility = View.GONE
        viewModel.releaseSurface(requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).surfaceHolder)
        requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).h0(false)
        requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).q(false)
    }

    override fun onExportStopped(cancelled: Boolean) {
        // Only a cancelled export releases the holder again before it is re-bound. A finished
        // export goes straight to restartSurface().
        if (cancelled) {
            viewModel.releaseSurface(requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).surfaceHolder)
        }
        restartSurface()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment's view reference is cleared only after onDestroyView returns, so
        // requireView() still resolves here.
        viewModel.releaseSurface(requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).surfaceHolder)
    }

    /**
     * Returns false only on the last branch, after endEditMode(). Every other path consumes the
     * press. The branches are ordered, so the checks on O(), U() and S() win over the blur and
     * draft checks.
     */
    fun isBackHandled(): Boolean {
        var handled = true
        if (!requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).O()) {
            if (requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).U()) {
                overlayCallback.e()
            } else if (!requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).S()) {
                requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).b0()
            } else if (!viewModel.isBlurBackgroundCleared && !viewModel.isBlurBackgroundDirty) {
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
                    // The transition path is used only for a draft opened for editing with
                    // typing-to-close enabled. Its confirm leaves without the name and its reset
                    // leaves with it.
                    if (viewModel.isOpenedForEditing && viewModel.isCloseByInputFieldTypingEnabled) {
                        runWithTransition({ exit(false) }, { exit(true) })
                    } else {
                        exit(false)
                    }
                } else {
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

        // The three overlay checks are evaluated on every start, so edit mode is re-entered with
        // the current dialog state.
        val isOptionsDialogOpen =
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).S()
                    || requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).P()
                    || requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).T()
        val isDraftExists =
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).viewState == 100
        viewModel.startEditMode(isOptionsDialogOpen, isDraftExists)

        requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).g0(true)
        // These observers are registered on each start, unlike the ones in observeData, which run
        // once per view.
        viewModel.colorEffectsState.nonNull().observeWith(viewLifecycleOwner) { state ->
            applyEffectsState(state)
        }
        viewModel.objectEffects.nonNull().observeWith(viewLifecycleOwner) {
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).setObjectEffects(it)
        }
    }

    override fun onStop() {
        super.onStop()
        Log.d("VEFragmentsFlow", "EditorFragment - onStop")

        viewModel.removePlaybackListener()

        requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).g0(false)
        viewModel.colorEffectsState.removeObservers(this@EditorFragment)
        viewModel.objectEffects.removeObservers(this@EditorFragment)
    }

    override fun onDetach() {
        super.onDetach()
        // Clears the callback so late view-model events after detach do nothing.
        actionCallback = null
        viewModel.exitEditMode()
    }

    /**
     * Returns null when the effect has no provider or the provider yields something other than
     * RenderableEffect. The overlay color is set only on a match.
     */
    private fun resolveStickerEffect(effect: Effect): EffectInfo2? {
        var effectInfo: RenderableEffect? = null
        val provided = effect.provider?.provide()
        if (provided != null) {
            if (provided is RenderableEffect) {
                requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).k0(getEffectColor(effect))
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
        val provided = effect.provider?.provide()
        if (provided != null) {
            if (provided is TimedEffectInfo) {
                requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).k0(getEffectColor(effect))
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
                requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).k0(getEffectColor(effect))
                effectInfo = provided
            } else {
                Log.w("EditorFragment", "Not supported effect $effect")
            }
        }
        return effectInfo
    }

    private fun openFenneNorEditor(clazz: KClass<out FenneNor>, effect: FenneNor? = null) {
        // The router gets a weak reference to this fragment, so it does not keep it alive.
        viewModel.getRouter().openFenneNor(WeakReference(this), clazz, effect, videoRangeList)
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
        val container = requireView().findViewById<FrameLayout>(R.id.editorParentView)
        container.showToastText(getErrorMessage(err))
    }

    private fun handleDialogEvent(command: EditorViewModel.DialogAction) {
        when (command) {
            is EditorViewModel.DialogAction.ShowDialog -> showDialog(command.type, command.confirm, command.reset)
            is EditorViewModel.DialogAction.DoActionNext -> command.callback.invoke()
        }
    }

    private fun showErrorMessage(error: MediaException) {
        val message = when (error) {
            is MediaException.Unavailable -> getString(R.string.err_effect_not_available)
            is MediaException.ServerException -> getString(R.string.err_effect_apply_failed)
            is MediaException.Failed -> {
                // A failed effect is rolled back in the overlay and reported to the view model
                // only while an effect is being applied. The toast is shown either way.
                if (effectApplying) {
                    requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).a0()
                    viewModel.onEffectError(error.data)
                }
                getString(R.string.err_effect_apply_failed)
            }
        }
        val container = requireView().findViewById<FrameLayout>(R.id.editorParentView)
        container.showToastText(message)
    }

    private fun getEffectColor(effect: Effect): Int {
        // An explicit color wins. Otherwise the colorRes resource is resolved, falling back
        // to the default gray resource when colorRes is null.
        return effect.colorInt ?: ContextCompat.getColor(requireContext(), effect.colorRes ?: R.color.dark_gray_1C1B1F)
    }

    private fun getErrorMessage(e: Exception): String {
        return when {
            // Connection failure is tested first, so a network-caused exception shows the network
            // message whatever its type. Unmatched errors show their own message, or the generic
            // text when the message is null.
            e.isConnectionFailure -> getString(R.string.exception_msg_network_unavailable)
            e is MaskFileNotFoundException || e is MaskNotFoundException -> getString(R.string.exception_msg_mask_is_not_found)
            e is NoSpaceLeftException -> getString(R.string.exception_msg_no_space_left)
            e is MaskNotAvailableException -> getString(R.string.exception_msg_mask_is_not_available)
            e is ServerNotAvailableException -> getString(R.string.exception_msg_server_is_not_available)
            else -> e.message ?: getString(R.string.exception_msg_unknown_error)
        }
    }

    private fun handleSaveStatus(state: EditorViewModel.EditorState) {
        val actor = requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView)
        when (state) {
            EditorViewModel.EditorState.ExportingState -> actor.j0(true, ProgressType.SAVING)
            EditorViewModel.EditorState.ErrorState -> actor.j0(false, ProgressType.SAVING)
            // A paused state exports the PiP result and closes the editor, with no progress
            // change.
            EditorViewModel.EditorState.PausedState -> {
                viewModel.exportPiP()
                actionCallback?.onEditorClosed()
            }
            // Playing and cancelled show loading progress. Idle and loaded hide it. Exporting and
            // error toggle the saving progress instead.
            EditorViewModel.EditorState.PlayingState, EditorViewModel.EditorState.CancelledState -> {
                actor.j0(true, ProgressType.LOADING)
            }
            EditorViewModel.EditorState.IdleState, EditorViewModel.EditorState.LoadedState -> {
                actor.j0(false, ProgressType.LOADING)
            }
        }
    }

    private fun setupOverlayView() {
        val actor = requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView)
        actor.setCloseButtonState(
            if (viewModel.isOpenedForEditing) CloseButtonState.DRAFTS else CloseButtonState.NORMAL
        )
        actor.setCallback(overlayCallback)
        actor.setSupportsConfigView(viewModel.getEditorFeatureConfig().effectsV2())
        actor.setConfig(viewModel.effectsVersionInfo)
        actor.setSupportsTimeEffects(viewModel.isTimeEffectsAllowed)
        actor.setSupportsVisualEffects(viewModel.isVisualEffectsAllowed)
        // Mask effects stay off whenever editorArgs.a() is true, even if the view model allows
        // them.
        actor.setSupportsMaskEffects(viewModel.isMaskEffectsAllowed && !editorArgs.a())
        actor.setSupportsMusicMixer(viewModel.getEditorFeatureConfig().music())
        actor.setSupportsColorEffects(viewModel.getEditorFeatureConfig().color())
        actor.setSupportsTextOnVideo(viewModel.getEditorFeatureConfig().text())
        actor.setSupportsInteractions(viewModel.getEditorFeatureConfig().interactions())
        actor.setSupportsStickersInteractions(viewModel.getEditorFeatureConfig().stickers())
        actor.setSupportsBlurEffects(viewModel.getEditorFeatureConfig().blur())
        actor.setActionEffectCallback(actionEffectCallback)
        actor.setBoardCallback(boardCallback)
        actor.setImageLoader(imageLoader)
    }

    private fun showNoSpaceMessage() {
        val container = requireView().findViewById<FrameLayout>(R.id.editorParentView)
        container.showToastText(getString(R.string.err_no_space_left))
    }

    private fun applyEffectsState(state: EditorViewModel.AppliedEffectsState) {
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
        viewModel.colorEffects.nonNull().observeWith(viewLifecycleOwner) { effects ->
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).setColorEffects(effects)
        }
        // Event wrappers deliver each error once, so a re-created view does not show a toast
        // again.
        viewModel.exportException.observe(viewLifecycleOwner) { event ->
            event?.getContentIfNotHandled()?.let {
                showError(it)
            }
        }
        viewModel.isPlayedVideo.nonNull().observeWith(viewLifecycleOwner) { state ->
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView)
                .x(state != PlaybackState.PAUSED && state != PlaybackState.USER_TRACKING_TIMELINE)
        }
        viewModel.timelineMeta.nonNull().observeWith(viewLifecycleOwner) { meta ->
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).setThumbsMeta(meta)
        }
        // This collects on the fragment's scope, not the view's, so the view may be gone and is
        // accessed with a safe call.
        lifecycleScope.launchWhenStarted {
            viewModel.timeline.collect {
                view?.findViewById<EditorOverlayView>(R.id.editorOverlayView)?.setThumbs(it)
            }
        }
        viewModel.position.nonNull().observeWith(viewLifecycleOwner) { positionMs ->
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).setProgressPosition(positionMs)
            // The position is forwarded to m0() only while an effect is being applied.
            if (effectApplying) {
                requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).m0(positionMs)
            }
        }
        viewModel.effectId.observe(viewLifecycleOwner) {
            updateEffectApplying(it)
        }
        viewModel.duration.nonNull().observeWith(viewLifecycleOwner) { durationMs ->
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).setDuration(durationMs)
        }
        viewModel.canApplyEffects.nonNull().observeWith(viewLifecycleOwner) { applied ->
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).i0(applied)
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
        viewModel.editorActionEvent.nonNull().observeWith(viewLifecycleOwner) { event ->
            if (event.getContentIfNotHandled() != null) {
                requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).Y()
                actionCallback?.onEditorActionEvent()
            }
        }
        viewModel.screenViewport.nonNull().observeWith(viewLifecycleOwner) {
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).setScreenViewport(it)
        }
        viewModel.dialogAction.nonNull().observe(viewLifecycleOwner) { event ->
            event?.getContentIfNotHandled()?.let {
                handleDialogEvent(it)
            }
        }
        // Save status is handled only while resumed. Collection suspends in between.
        lifecycleScope.launchWhenResumed {
            viewModel.editorState.collect {
                handleSaveStatus(it)
            }
        }
    }

    private fun updateEffectApplying(id: UUID?) {
        // l0() fires only on the change from applying to not applying, so it must run before the
        // flag is overwritten.
        if (effectApplying && id == null) {
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).l0()
        }
        effectApplying = id != null
        requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).setEffectApplying(id != null)
    }

    private fun restartSurface() {
        viewModel.setCameraSurface(
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).surfaceHolder,
            videoRangeList.a()
        )

        // Safe call, because this can run from export callbacks when the view no longer exists.
        view?.findViewById<EditorOverlayView>(R.id.editorOverlayView)?.let {
            it.findViewById<SurfaceView>(R.id.editorSurfaceView).visibility = View.VISIBLE
            it.h0(true)
            it.q(true)
        }
        // Any effect left active during export is deselected once the surface is back.
        viewModel.deselectActiveEffect()
    }

    private fun runWithTransition(confirm: () -> Unit, reset: () -> Unit) {
        viewModel.transitionAnimator.run(
            requireView(),
            requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView)
                .findViewById<AppCompatImageView>(R.id.editorBackView),
            confirm,
            reset
        )
    }

    private fun showDialog(type: DialogType, confirm: () -> Unit = {}, reset: () -> Unit = {}) {
        // Only a weak reference to the context is handed over, so the alert router does not keep
        // the activity alive.
        viewModel.alertRouter.show(
            WeakReference(requireContext()),
            childFragmentManager,
            type,
            confirmHandler = confirm,
            resetHandler = reset
        )
    }

    interface OnActionCallback {
        fun onEditorSaved(createNew: Boolean, data: Draft?)

        fun onEditorChangeVideo()

        fun onEditorOpenEffects(videoRangeList: VideoRangeList)

        fun onEditorEditFenneNor(fenneNor: FenneNor.a_2)

        fun onEditorOpenBlur(
            videoRangeList: VideoRangeList,
            fenneNor: FenneNor.BlurEffect? = null
        )

        fun onEditorActionEvent()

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
         * throw.
         */
        fun newInstance(args: EditorArgs) = EditorFragment().apply {
            arguments = bundleOf("EXTRA_EDITOR_ARGS" to args)
        }
    }
}
