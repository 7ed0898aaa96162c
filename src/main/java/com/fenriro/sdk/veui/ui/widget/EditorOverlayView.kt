/*
 * Hosts the video editor's overlay, a RelativeLayout that inflates the editor layout, wires its
 * buttons, panels, timeline, board and playback controls, and forwards user actions to one
 * EditorCallback. A single integer viewState decides what is shown. setState first runs the
 * leaving animation of the current state, then stores the new state and runs
 * applyViewStateVisibility for its entering animation. Effect buttons set a state and report a
 * numeric type, and mapStateToEffectType turns the state back into that type when the user
 * confirms. Debounced taps stamp lastClickTime, and while that window is open
 * onInterceptTouchEvent keeps touches away from the children.
 */
package com.fenriro.sdk.veui.ui.widget

import android.animation.AnimatorSet
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.ui.util.scaleAnimator

import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.ui.widget.TitledImageView
import com.fenriro.sdk.core.ui.widget.WaitDialogView
import com.fenriro.sdk.veui.domain.effects.FenneNor
import com.fenriro.sdk.veui.ui.PlaybackControllerView
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread

import editor.ActionEffectCallback
import editor.toEffectCallback
import editor.CloseButtonState
import editor.LoadingStatus

import app.effects.EffectsAdapter
import app.effects.EffectsData

import app.extensions.animateAlphaAll
import app.extensions.layoutInflater
import app.extensions.playTogether
import app.extensions.setThrottledClickListener
import app.extensions.slideIn
import app.extensions.slideOut
import app.extensions.translateYBy

import gl.GlViewport

import java.util.Stack

import app.android.runWhenViewAtState

import app.media2.ImageLoader

import res.Dimens
import res.DrawableRes
import res.EditorIds
import res.LayoutIds
import res.StringIds
import res.Styleable

import app.editor.TimeLineEntryPosition

import app.ui.AnimationConfig
import app.ui.AnimationDuration
import app.ui.EffectListAdapter

class EditorOverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * State codes held in viewState. Only the values handled in setState, applyViewStateVisibility
     * and mapStateToEffectType have any behavior. Any other value passed to setState is stored but
     * triggers no entering step.
     */
    companion object {
        const val STATE_DEFAULT = 100
        const val STATE_LUTS = 101
        const val STATE_MASKS = 102
        const val STATE_EFFECTS = 103
        const val STATE_BOARD = 106
        const val STATE_EDIT_INTERACTION = 107
        const val STATE_MUSIC = 108
    }

    /**
     * Written only by setState. isLutsState, the timeline methods and setProgressPosition compare
     * against it, so the stored state decides which calls take effect.
     */
    var viewState: Int = STATE_DEFAULT
        private set

    /**
     * Time of the last accepted debounced click on the elapsedRealtime clock. It starts at 0, so
     * the first click passes once the clock is past clickThrottle.millis.
     */
    private var lastClickTime = 0L
    /**
     * Receives every user action. Each call goes through ?., so with no callback the actions are
     * dropped. The one exception is getScaleFactor, which the timeline resolves to 1.25 instead.
     */
    var callback: EditorCallback? = null
    /**
     * Backs isEffectApplying. While it is true, confirm and cancel are ignored and the timeline
     * list refuses to scroll.
     */
    private var effectApplying = false
    /**
     * True while a panel transition runs, as reported through animationInProgressCallback.
     * onTouchEvent skips the outside-tap confirm while it is set.
     */
    private var animationInProgress = false
    /**
     * Reused by onTouchEvent so that no Rect is allocated per touch.
     */
    private val hitRect = Rect()
    /**
     * Passed to every panel transition's playTogether. It is a public var, so it can be replaced,
     * and a replacement that does not set animationInProgress leaves isAnimationInProgress stuck
     * at its last value.
     */
    var animationInProgressCallback: (Boolean) -> Unit = { state -> animationInProgress = state }

    /**
     * Backs the horizontal color effect list shown in the LUTs state. setColorEffects submits to
     * it and scrollToSelectedColorEffect reads its current list.
     */
    private val colorEffectsAdapter = EffectListAdapter(LayoutIds.itemColorEffect)
    /**
     * Backs the effect list under the timeline. setEffects submits to it and
     * transitionToEditorLayout refreshes it when the panel opens.
     */
    private val timelineAdapter = EffectsAdapter()
    /**
     * Read once at construction, so a later change to the current animation duration does not
     * change the debounce window.
     */
    private var clickThrottle: AnimationDuration = AnimationConfig.getCurrentDuration()

    /**
     * Lazy so that findViewById runs after init has inflated the layout. A plain initializer would
     * run first, in declaration order, and find nothing. Mode NONE has no locking, which holds
     * while only the UI thread reads it. animateActionViews fades this set, and
     * updateTrimButtonVisibility adds or removes the trim button.
     */
    private val actionViews: MutableSet<View> by lazy(LazyThreadSafetyMode.NONE) {
        mutableSetOf<View>(
            findViewById<EditorActionsView>(EditorIds.editorActionsView),
            findViewById<AppCompatImageView>(EditorIds.editorBackView)
        )
    }

    /**
     * Holds the same two views as actionViews, plus the trim button under the same rule. It is
     * driven instead by animateEditorOptions and setEditorOptionsVisible. Because it is a set,
     * adding the trim button twice keeps a single entry.
     */
    private val editorOptionViews: MutableSet<View> by lazy(LazyThreadSafetyMode.NONE) {
        mutableSetOf<View>(
            findViewById<AppCompatImageView>(EditorIds.editorBackView),
            findViewById<EditorActionsView>(EditorIds.editorActionsView)
        )
    }

    /**
     * Views made unclickable during panel transitions by setNavigationButtonsClickable. The
     * interactions button and the config viewer button are not listed, so they stay tappable while
     * a transition runs.
     */
    private val navigationButtonViews: List<View> by lazy(LazyThreadSafetyMode.NONE) {
        listOf<View>(
            findViewById<TitledImageView>(EditorIds.editorVisualEffectsBtn),
            findViewById<TitledImageView>(EditorIds.editorMaskEffectsBtn),
            findViewById<TitledImageView>(EditorIds.editorTimeEffectsBtn),
            findViewById<TitledImageView>(EditorIds.editorLutsEffectsBtn),
            findViewById<TitledImageView>(EditorIds.editorMusicBtn),
            findViewById<TextView>(EditorIds.editorNextButton),
            findViewById<TitledImageView>(EditorIds.editorStickersBtn),
            findViewById<TitledImageView>(EditorIds.editorTextBtn),
            findViewById<AppCompatImageView>(EditorIds.editorBackView),
            findViewById<TitledImageView>(EditorIds.editorTrimBtn),
            findViewById<TitledImageView>(EditorIds.editorBlurEffectsBtn),
        )
    }

    /**
     * Kept so that the next animateEditorOptions can cancel a running fade before starting the
     * opposite one.
     */
    private var editorOptionsAnimator: AnimatorSet? = null

    /**
     * Resource ids read from styled attributes in init. Each falls back to
     * DrawableRes.defaultEditorIcon when its attribute is unset.
     */
    private val normalCloseIcon: Int
    private val draftsCloseIcon: Int
    private val trimButtonIcon: Int
    /**
     * Chooses the close icon and whether the trim button shows. It changes only through
     * setCloseButtonState.
     */
    private var closeButtonState: CloseButtonState = CloseButtonState.NORMAL

    init {
        // Inflates into this view first, so every findViewById below and in the setup methods
        // finds its child.
        context.layoutInflater.inflate(LayoutIds.viewEditorOverlay, this)
        val typed = context.obtainStyledAttributes(attrs, Styleable.EditorOverlayView)
        normalCloseIcon = typed.getResourceId(Styleable.EditorOverlayView_normalCloseIcon, DrawableRes.defaultEditorIcon)
        draftsCloseIcon = typed.getResourceId(Styleable.EditorOverlayView_draftsCloseIcon, DrawableRes.defaultEditorIcon)
        trimButtonIcon = typed.getResourceId(Styleable.EditorOverlayView_trimIcon, DrawableRes.defaultEditorIcon)
        // An unset top icon attribute reads as 0, and the icon view then keeps the visibility
        // given in the layout.
        val topLeftIcon = typed.getResourceId(Styleable.EditorOverlayView_topLeftIcon, 0)
        if (topLeftIcon != 0) {
            val imageView = findViewById<AppCompatImageView>(EditorIds.editorTopLeftIconView)
            imageView.setImageResource(topLeftIcon)
            imageView.visibility = View.VISIBLE
        }
        val topRightIcon = typed.getResourceId(Styleable.EditorOverlayView_topRightIcon, 0)
        if (topRightIcon != 0) {
            val imageView = findViewById<AppCompatImageView>(EditorIds.editorTopRightIconView)
            imageView.setImageResource(topRightIcon)
            imageView.visibility = View.VISIBLE
        }
        // Both panels share one drawable instance. If the attribute is unset this is the theme's
        // panelBackground (AppCompat's light panel), so fragment_editor sets a dark one.
        val drawable = typed.getDrawable(Styleable.EditorOverlayView_panelBackground)
        findViewById<ConstraintLayout>(EditorIds.editorVisualAndTimeEffectsParentView)
            .background = drawable
        findViewById<LinearLayout>(EditorIds.editorColorEffectsParentView)
            .background = drawable
        // The intensity row is hidden here, and no other code in this class makes it visible.
        findViewById<LinearLayoutCompat>(EditorIds.lutIntensityContainer)
            .visibility = View.GONE
        // Recycled only after the drawable and all ids have been read, since a TypedArray must not
        // be used after recycle.
        typed.recycle()

        setupPlaybackController()
        setupTopButtons()
        setupEffectsRecycler()
        setupEditorButtonListeners()
        setupTimelineView()
        // Runs last, with every listener already in place, so the default state's fade-in of the
        // action views starts from a fully wired overlay.
        applyViewStateVisibility()

        // Goes through the override below, so the overlay gets a ClickListenerWrapper with no
        // target. View.setOnClickListener also makes the view clickable, so taps that no child
        // takes are consumed here instead of reaching views behind the overlay.
        setOnClickListener(null)

        findViewById<AppCompatSeekBar>(EditorIds.lutIntensitySeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Sends progress divided by max, a value from 0 to 1: with max 100, a thumb at 40
                // sends 0.4 and the label shows "40". fromUser is not checked, so the programmatic
                // changes made in disableEffectSeekBar and resetSeekBarProgress also reach
                // onSeekProgress.
                callback?.onSeekProgress(
                    progress.toFloat() / findViewById<AppCompatSeekBar>(EditorIds.lutIntensitySeekBar).max
                )
                findViewById<TextView>(EditorIds.lutIntensityValueView).text = progress.toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })

    }

    /**
     * Inside the debounce window this returns true, which takes the gesture away from the children
     * and sends the following events to this view's onTouchEvent. Outside the window, children
     * receive touches as usual.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (!isClickAllowed()) return true // block all

        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Every listener, null included, is wrapped before it reaches View, so the view always holds a
     * non-null listener.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        val wrapper = ClickListenerWrapper().also { it.setListener(listener) }

        super.setOnClickListener(wrapper)
    }

    /**
     * A single loader is shared by the board and both adapters.
     */
    fun setImageLoader(imageLoader: ImageLoader) {
        findViewById<BoardView>(EditorIds.editorBoardView).setImageLoader(imageLoader)
        colorEffectsAdapter.previewLoader = imageLoader
        timelineAdapter.imageLoader = imageLoader
    }

    /**
     * Forwards a click to the held listener, or does nothing when it holds null. It adds no
     * throttling of its own.
     */
    inner class ClickListenerWrapper : OnClickListener {
        private var wrapped: OnClickListener? = null

        fun setListener(listener: OnClickListener?) {
            wrapped = listener
        }

        override fun onClick(view: View?) {
            wrapped?.onClick(view)
        }
    }

    /**
     * Handles any motion event, so the down event of a tap outside the color panel already
     * confirms. getHitRect gives the panel's bounds in its parent's coordinates, and these are
     * compared with the event's coordinates in this view. The event is consumed even when
     * notifyConfirm returns early because an effect is applying.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isLutsState && !isAnimationInProgress) {
            findViewById<LinearLayout>(EditorIds.editorColorEffectsParentView).getHitRect(hitRect)
            if (!hitRect.contains(event.x.toInt(), event.y.toInt())) {
                // touch outside color effects panel confirms the changes
                notifyConfirm()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun setupPlaybackController() {
        // Done and cancel go through notifyConfirm and notifyCancel, so both are ignored while an
        // effect is applying. Play is forwarded unconditionally.
        findViewById<PlaybackControllerView>(EditorIds.editorPlaybackControllerView).callback = (object :
            PlaybackControllerView.Callback {
            override fun onPlayClick() {
                callback?.onPlayClick()
            }

            override fun onDoneClick() {
                notifyConfirm()
            }

            override fun cancel() {
                notifyCancel()
            }
        })
    }

    /**
     * The back view and the config viewer close view share one icon, picked from closeButtonState.
     */
    private fun updateCloseButtonIcon() {
        val iconRes = when (closeButtonState) {
            CloseButtonState.NORMAL -> normalCloseIcon
            CloseButtonState.DRAFTS -> draftsCloseIcon
        }
        findViewById<AppCompatImageView>(EditorIds.editorBackView).setImageResource(iconRes)
        findViewById<AppCompatImageView>(EditorIds.editorConfigViewerCloseView).setImageResource(iconRes)
    }

    private fun setupTopButtons() {
        updateCloseButtonIcon()

        // Back and trim use setThrottledClickListener rather than setOnClickWithDebounce, so they
        // neither read nor move lastClickTime.
        findViewById<AppCompatImageView>(EditorIds.editorBackView).setThrottledClickListener {
            callback?.onBackClick()
        }

        findViewById<TitledImageView>(EditorIds.editorTrimBtn).setImageResource(trimButtonIcon)
        updateTrimButtonVisibility()

        findViewById<TitledImageView>(EditorIds.editorTrimBtn).setThrottledClickListener {
            callback?.onTrimClick()
        }
    }

    /**
     * Trim shows only in DRAFTS. It then joins both view sets so the option fades include it.
     * Otherwise it is removed from them, so setEditorOptionsVisible(true) cannot make a hidden
     * trim button visible again.
     */
    private fun updateTrimButtonVisibility() {
        findViewById<TitledImageView>(EditorIds.editorTrimBtn).visibility = when(closeButtonState) {
            CloseButtonState.DRAFTS -> View.VISIBLE
            else -> View.GONE
        }
        if (closeButtonState == CloseButtonState.DRAFTS) {
            actionViews.add(findViewById<TitledImageView>(EditorIds.editorTrimBtn))
            editorOptionViews.add(findViewById<TitledImageView>(EditorIds.editorTrimBtn))
        } else {
            actionViews.remove(findViewById<TitledImageView>(EditorIds.editorTrimBtn))
            editorOptionViews.remove(findViewById<TitledImageView>(EditorIds.editorTrimBtn))
        }
    }

    /**
     * Configure effect's selector recycler
     */
    private fun setupEffectsRecycler() {
        findViewById<RecyclerView>(EditorIds.editorColorEffectsRecyclerView).apply {
            layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = colorEffectsAdapter
            itemAnimator = null
        }

        // Only whole-effect clicks are forwarded. Clicks that come with a position are ignored.
        colorEffectsAdapter.setCallback(object : EffectListAdapter.EffectClickListener {
            override fun onEffectClicked(effect: CheckableArEffect) {
                callback?.onColorEffectSelected(effect)
            }

            override fun onEffectClickedAt(
                effect: CheckableArEffect?,
                position: Int
            ) {
            }
        })
    }

    /**
     * Each effect button sets a state and then sends onEffectTypeSelected with the number that
     * mapStateToEffectType returns for that state, so a later confirm reports the same type.
     * Music, Next, Stickers and Blur only forward. Text and Interactions switch to the board state
     * first.
     */
    private fun setupEditorButtonListeners() {
        // Visual effects
        findViewById<TitledImageView>(EditorIds.editorVisualEffectsBtn).setOnClickWithDebounce {
            setState(STATE_MASKS)
            callback?.onEffectTypeSelected(2001)
        }

        // Mask effects
        findViewById<TitledImageView>(EditorIds.editorMaskEffectsBtn).setOnClickWithDebounce {
            setState(STATE_MUSIC)
            callback?.onEffectTypeSelected(1001)
        }

        // Time effects
        findViewById<TitledImageView>(EditorIds.editorTimeEffectsBtn).setOnClickWithDebounce {
            setState(STATE_EFFECTS)
            callback?.onEffectTypeSelected(2002)
        }

        // Luts
        findViewById<TitledImageView>(EditorIds.editorLutsEffectsBtn).setOnClickWithDebounce {
            setState(STATE_LUTS)
            callback?.onEffectTypeSelected(1000)
            // Runs after setState has started the panel slide, and scrolls even when the checked
            // effect is at index 0.
            scrollToSelectedColorEffect()
        }

        // Music
        findViewById<TitledImageView>(EditorIds.editorMusicBtn).setOnClickWithDebounce {
            callback?.onMusicClick()
        }

        // Next
        findViewById<TextView>(EditorIds.editorNextButton).isActivated = true
        findViewById<TextView>(EditorIds.editorNextButton).setOnClickWithDebounce {
            callback?.onNextClick()
        }

        // Sticker
        findViewById<TitledImageView>(EditorIds.editorStickersBtn).setOnClickWithDebounce {
            callback?.onStickersClick()
        }

        // Config viewer
        findViewById<TextView>(EditorIds.editorViewConfigBtn).setThrottledClickListener {
            // Only visibility changes here. The viewer's text comes from setConfig.
            findViewById<LinearLayout>(EditorIds.editorConfigViewerParentView).visibility = View.VISIBLE
        }
        findViewById<AppCompatImageView>(EditorIds.editorConfigViewerCloseView).setThrottledClickListener {
            findViewById<LinearLayout>(EditorIds.editorConfigViewerParentView).visibility = View.GONE
        }

        // Text
        findViewById<TitledImageView>(EditorIds.editorTextBtn).setOnClickWithDebounce {
            showBoardState()
            callback?.onTextClick()
        }

        // Interactions
        findViewById<TitledImageView>(EditorIds.editorInteractionsBtn).setOnClickWithDebounce {
            showBoardState()
            callback?.onInteractionsClick()
        }

        // Blur
        findViewById<TitledImageView>(EditorIds.editorBlurEffectsBtn).setOnClickWithDebounce {
            callback?.onBlurClick()
        }
    }

    /**
     * With isClickable false, View.onTouchEvent does not perform a click, while the listeners stay
     * attached.
     */
    private fun setNavigationButtonsClickable(enabled: Boolean) {
        navigationButtonViews.forEach { it.isClickable = enabled }
    }

    /**
     * Enabling enters STATE_EDIT_INTERACTION, which fades the editor options out. Disabling
     * returns to default, fading them back in and running showDefaultState.
     */
    fun setEditingInteractionEnabled(enable: Boolean) = setState(if (enable) STATE_EDIT_INTERACTION else STATE_DEFAULT)

    /**
     * Entering the board state hides the board view and fades out the editor options. Leaving it
     * reverses both.
     */
    fun showBoardState() = setState(STATE_BOARD)

    /**
     * Configure timeline & effects list
     */
    private fun setupTimelineView() {

        findViewById<RecyclerView>(EditorIds.editorEffectsRecyclerView).apply {
            itemAnimator = null
            // Horizontal scrolling is refused while isEffectApplying is true, because the flag is
            // read on each scroll check.
            layoutManager = object : LinearLayoutManager(context, HORIZONTAL,  false) {
                override fun canScrollHorizontally() = !isEffectApplying
            }
            adapter = timelineAdapter
        }

        findViewById<TimeLineEditorView>(EditorIds.editorTimeLineView).actionCallback = (object : TimeLineEditorView.ActionCallback {
            // Without a callback, the timeline gets a scale factor of 1.25.
            override fun getScaleFactor(): Float = callback?.getScaleFactor() ?: 1.25F

            override fun onThumbsParamsChanged(thumbParams: ThumbnailsView.ThumbParams) {
                callback?.onThumbsParamsChanged(thumbParams)
            }

            override fun onSeek(progress: Int) {
                callback?.onSeek(progress)
            }

            override fun onSeekStart() {
                callback?.onSeekStart()
            }

            override fun onSeekStop() {
                callback?.onSeekStop()
            }
        })

        // Undo is reported first and the timeline is refreshed afterwards. This listener is not
        // debounced, and the refresh does nothing outside the effect-editing states.
        findViewById<TextView>(EditorIds.editorEffectUndoBtn).setOnClickListener {
            callback?.onUndoClick()
            commitTimelineEffect()
        }
    }

    val isDefaultState: Boolean get() = viewState == STATE_DEFAULT
    val isLutsState: Boolean get() = viewState == STATE_LUTS
    val isBoardState: Boolean get() = viewState == STATE_BOARD
    /**
     * True for the three states that show the visual and time panel with the timeline.
     */
    val isEffectEditingState: Boolean get() = viewState == STATE_EFFECTS || viewState == STATE_MASKS || viewState == STATE_MUSIC
    val isAnimationInProgress: Boolean get() = animationInProgress

    /**
     * While true, it blocks notifyConfirm, notifyCancel and timeline scrolling.
     */
    var isEffectApplying: Boolean
        get() = effectApplying
        set(value) {
            effectApplying = value
        }

    /**
     * Reads and writes go straight to the BoardView, so the overlay keeps no copy.
     */
    var boardCallback: BoardView.ActionCallback?
        get() = findViewById<BoardView>(EditorIds.editorBoardView).onActionCallback
        set(value) {
            findViewById<BoardView>(EditorIds.editorBoardView).onActionCallback = value
        }

    var screenViewport: GlViewport?
        get() = findViewById<BoardView>(EditorIds.editorBoardView).screenViewport
        set(value) {
            findViewById<BoardView>(EditorIds.editorBoardView).screenViewport = value
        }

    /**
     * Updates the close icon together with the trim button's visibility and set membership, so
     * they cannot drift apart from the state.
     */
    fun setCloseButtonState(state: CloseButtonState) {
        closeButtonState = state
        updateCloseButtonIcon()
        updateTrimButtonVisibility()
    }

    /**
     * INVISIBLE keeps the views' layout space, so hiding the options does not shift other views.
     */
    fun setEditorOptionsVisible(visible: Boolean) {
        editorOptionViews.forEach {
            it.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }
    }

    fun setUndoVisible(visible: Boolean) {
        findViewById<TextView>(EditorIds.editorEffectUndoBtn).visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * In the board state the board is forced to GONE whatever is asked, so it cannot be shown
     * while that state is active. Outside it, true shows the board.
     */
    fun setBoardVisible(visible: Boolean) {
        val newVisible = visible && viewState != STATE_BOARD
        findViewById<BoardView>(EditorIds.editorBoardView).visibility = if (newVisible) View.VISIBLE else View.GONE
    }

    /**
     * The status only picks the text when the dialog is shown. When hiding, it is ignored.
     */
    fun setWaitDialogState(progress: Boolean, progressStatus: LoadingStatus) {
        val progressDialog = findViewById<WaitDialogView>(EditorIds.editorWaitDialog)
        progressDialog.visibility = if (progress) View.VISIBLE else View.GONE
        if (progress) {
            progressDialog.setText(
                when(progressStatus) {
                    LoadingStatus.LOADING -> StringIds.waitDialogLoading
                    LoadingStatus.SAVING -> StringIds.waitDialogSaving
                }
            )
        }
    }

    /**
     * Insert, save and cut reach the timeline only in the three effect-editing states. In any
     * other state the call is only logged and nothing changes.
     */
    fun applyTimelineEffect(effectId: Int) {
        if (viewState == STATE_MASKS || viewState == STATE_EFFECTS || viewState == STATE_MUSIC) {
            findViewById<TimeLineEditorView>(EditorIds.editorTimeLineView).insertEffect(effectId)
        } else {
            Log.e("EditorOverlayView", "Wrong view state ($viewState) to apply timeline effect")
        }
    }

    fun clearTimelineEffect() {
        if (viewState == STATE_MASKS || viewState == STATE_EFFECTS || viewState == STATE_MUSIC) {
            findViewById<TimeLineEditorView>(EditorIds.editorTimeLineView).saveHistory()
        } else {
            Log.e("EditorOverlayView", "Wrong view state ($viewState) to apply timeline effect")
        }
    }

    fun updateTimelineEffect(effectId: Int) {
        if (viewState == STATE_MASKS || viewState == STATE_EFFECTS || viewState == STATE_MUSIC) {
            findViewById<TimeLineEditorView>(EditorIds.editorTimeLineView).cutEffects(effectId)
        } else {
            Log.e("EditorOverlayView", "Wrong view state ($viewState) to apply timeline effect")
        }
    }

    /**
     * Hands the stack to the timeline. getVideoEffectsHistory reads back whatever stack the
     * timeline holds, so it can be stored and set again later.
     */
    fun setEffectsHistory(history: Stack<ArrayList<TimeLineEntryPosition>>) {
        findViewById<TimeLineEditorView>(EditorIds.editorTimeLineView).effectsHistory = history
    }

    fun getVideoEffectsHistory(): Stack<ArrayList<TimeLineEntryPosition>> =
        findViewById<TimeLineEditorView>(EditorIds.editorTimeLineView).effectsHistory

    /**
     * The holder belongs to the same SurfaceView that the panel transitions scale and move.
     */
    fun getSurfaceHolder(): SurfaceHolder =
        findViewById<SurfaceView>(EditorIds.editorSurfaceView).holder

    fun setObjectEffects(effects: Set<FenneNor>) {
        findViewById<BoardView>(EditorIds.editorBoardView).setEffects(effects)
    }

    /**
     * The panel transitions turn gestures off while a panel covers the preview and back on when it
     * closes. This call sets them directly.
     */
    fun setBoardGesturesEnabled(enabled: Boolean) {
        findViewById<BoardView>(EditorIds.editorBoardView).gesturesEnabled = enabled
    }

    fun setActionEffectCallback(callback: ActionEffectCallback) {
        timelineAdapter.actionCallback = callback.toEffectCallback()
    }

    /**
     * Runs after the diff is committed, once runWhenViewAtState allows it for CREATED. It scrolls
     * to the checked effect unless that effect is first. The seek bar is then set from the
     * effect's uri: no checked effect or an empty uri disables it at max, otherwise it is enabled
     * at half. Both paths move progress, which also sends onSeekProgress.
     */
    fun setColorEffects(newEffects: List<CheckableArEffect>) {
        colorEffectsAdapter.submitList(newEffects) {
            runWhenViewAtState(Lifecycle.State.CREATED) {
                scrollToSelectedColorEffect(false)
                // uri is null both when findSelectedEffect finds nothing and when the effect has
                // no uri. let on the nullable value treats the two cases alike.
                colorEffectsAdapter.findSelectedEffect()?.arEffect?.uri.let { uri ->
                    if (uri.isNullOrEmpty()) {
                        disableEffectSeekBar()
                    } else {
                        resetSeekBarProgress()
                    }
                }
            }
        }
    }

    fun setConfig(config: String) {
        findViewById<TextView>(EditorIds.editorConfigViewerTextView).text = config
    }

    fun setThumbs(thumbs: List<Bitmap>) {
        findViewById<TimeLineEditorView>(EditorIds.editorTimeLineView).setThumbs(thumbs)
    }

    internal fun setThumbsMeta(meta: ThumbCollectorThread.ResultVideoThumbsMeta) {
        findViewById<TimeLineEditorView>(EditorIds.editorTimeLineView).setThumbsMeta(meta)
    }

    fun setDuration(durationMs: Int) {
        findViewById<TimeLineEditorView>(EditorIds.editorTimeLineView).setDuration(durationMs)
    }

    /**
     * The board always follows playback. The timeline cursor moves only while the timeline panel
     * is up.
     */
    fun setProgressPosition(ms: Int) {
        findViewById<BoardView>(EditorIds.editorBoardView).setPosition(ms.toLong())

        if (viewState == STATE_MASKS || viewState == STATE_EFFECTS || viewState == STATE_MUSIC) {
            findViewById<TimeLineEditorView>(EditorIds.editorTimeLineView).setProgressPosition(ms)
        }
    }

    /**
     * The scroll runs in the commit callback, after the new list is in the adapter, and only when
     * requested and the list has items.
     */
    fun setEffects(effectsData: EffectsData) {
        timelineAdapter.submitList(effectsData.effects) {
            // Scroll list to top if requested and the list is not empty
            if (effectsData.scrollToFirst && !effectsData.effects.isEmpty()) {
                findViewById<RecyclerView>(EditorIds.editorEffectsRecyclerView).scrollToPosition(0)
            }
        }
    }

    /**
     * Each set*Applied and setSupports* method below forwards its flag unchanged to
     * EditorActionsView. setSupportsStickersInteractions maps to setSupportsStickers.
     */
    fun setBlurApplied(applied: Boolean) {
        findViewById<EditorActionsView>(EditorIds.editorActionsView).setBlurEffectsApplied(applied)
    }

    fun setColorEffectsApplied(applied: Boolean) {
        findViewById<EditorActionsView>(EditorIds.editorActionsView).setColorEffectsApplied(applied)
    }

    fun setInteractionEffectApplied(applied: Boolean) {
        findViewById<EditorActionsView>(EditorIds.editorActionsView).setInteractionEffectApplied(applied)
    }

    fun setMaskEffectsApplied(applied: Boolean) {
        findViewById<EditorActionsView>(EditorIds.editorActionsView).setMaskEffectsApplied(applied)
    }

    fun setMusicApplied(applied: Boolean) {
        findViewById<EditorActionsView>(EditorIds.editorActionsView).setMusicApplied(applied)
    }

    fun setStickerApplied(applied: Boolean) {
        findViewById<EditorActionsView>(EditorIds.editorActionsView).setStickerApplied(applied)
    }

    fun setSupportsBlurEffects(supported: Boolean) {
        findViewById<EditorActionsView>(EditorIds.editorActionsView).setSupportsBlurEffects(supported)
    }

    fun setSupportsColorEffects(supported: Boolean) {
        findViewById<EditorActionsView>(EditorIds.editorActionsView).setSupportsColorEffects(supported)
    }

    fun setSupportsConfigView(supported: Boolean) {
        findViewById<EditorActionsView>(EditorIds.editorActionsView).setSupportsConfigView(supported)
    }

    fun setSupportsInteractions(supported: Boolean) {
        findViewById<EditorActionsView>(EditorIds.editorActionsView).setSupportsInteractions(supported)
    }

    fun setSupportsMaskEffects(supported: Boolean) {
        findViewById<EditorActionsView>(EditorIds.editorActionsView).setSupportsMaskEffects(supported)
    }

    fun setSupportsMusicMixer(supported: Boolean) {
        findViewById<EditorActionsView>(EditorIds.editorActionsView).setSupportsMusicMixer(supported)
    }

    fun setSupportsStickersInteractions(supported: Boolean) {
        findViewById<EditorActionsView>(EditorIds.editorActionsView).setSupportsStickers(supported)
    }

    fun setSupportsTextOnVideo(supported: Boolean) {
        findViewById<EditorActionsView>(EditorIds.editorActionsView).setSupportsTextOnVideo(supported)
    }

    fun setSupportsTimeEffects(supported: Boolean) {
        findViewById<EditorActionsView>(EditorIds.editorActionsView).setSupportsTimeEffects(supported)
    }

    fun setSupportsVisualEffects(supported: Boolean) {
        findViewById<EditorActionsView>(EditorIds.editorActionsView).setSupportsVisualEffects(supported)
    }

    fun setTextApplied(applied: Boolean) {
        findViewById<EditorActionsView>(EditorIds.editorActionsView).setTextApplied(applied)
    }

    fun setTimeEffectsApplied(applied: Boolean) {
        findViewById<EditorActionsView>(EditorIds.editorActionsView).setTimeEffectsApplied(applied)
    }

    fun setVisualEffectsApplied(applied: Boolean) {
        findViewById<EditorActionsView>(EditorIds.editorActionsView).setVisualEffectsApplied(applied)
    }

    /**
     * The leaving step runs even when state equals viewState, so setting the current state replays
     * both animations. Example: going from LUTs to default slides the color panel with slideIn and
     * fades the action views in. Going from masks to effects starts transitionToEffectsEditing and
     * then transitionToEditorLayout right after it, on the same surface and board.
     */
    fun setState(state: Int) {
        // first handle currently active state
        when (viewState) {
            STATE_LUTS -> {
                hideColorEffectsPanel()
            }
            STATE_BOARD -> {
                animateEditorOptions(true)
                // show board view
                findViewById<BoardView>(EditorIds.editorBoardView).visibility = View.VISIBLE
            }
            // These states restore the surface and board to scale 1 before the new state's
            // entering step runs.
            STATE_MASKS, STATE_EFFECTS, STATE_MUSIC -> {
                transitionToEffectsEditing()
            }
            STATE_EDIT_INTERACTION -> {
                animateEditorOptions(true)
            }
        }

        // change the state
        viewState = state

        applyViewStateVisibility()
    }

    /**
     * Cancelling first keeps an earlier fade from finishing later and overriding this one. Views
     * become visible at the start of a fade-in and invisible only at the end of a fade-out, so
     * they stay on screen for the whole animation.
     */
    private fun animateEditorOptions(visible: Boolean) {
        editorOptionsAnimator?.cancel()
        val targetAlpha = if (visible) 1.0f else 0.0f

        editorOptionsAnimator = editorOptionViews.animateAlphaAll(targetAlpha).playTogether(
            onAnimationStart = {
                // on start
                if (visible) {
                    setEditorOptionsVisible(true)
                }
            },
            onAnimationEnd = {
                // on end
                if (!visible) {
                    setEditorOptionsVisible(false)
                }
            }
        )
    }

    /**
     * Entering step for the stored state. Unknown values do nothing. init calls it once with
     * STATE_DEFAULT.
     */
    private fun applyViewStateVisibility() {
        when (viewState) {
            STATE_DEFAULT -> showDefaultState()
            STATE_LUTS -> hideVisualAndTimePanel()
            STATE_MASKS, STATE_EFFECTS, STATE_MUSIC -> showVisualAndTimePanel()
            STATE_BOARD -> {
                // hide board view
                findViewById<BoardView>(EditorIds.editorBoardView).visibility = View.INVISIBLE
                animateEditorOptions(false)
            }
            STATE_EDIT_INTERACTION -> {
                animateEditorOptions(false)
            }
        }
    }

    /**
     * True once more than clickThrottle.millis have passed since the last accepted debounced
     * click. Example: with 300 ms and a click at 10000, a tap at 10200 is refused and one at 10301
     * passes.
     */
    private fun isClickAllowed() = SystemClock.elapsedRealtime() - lastClickTime > clickThrottle.millis

    private fun showDefaultState() {
        animateActionViews(true)
        setEditorOptionsVisible(true)
    }

    /**
     * Entering step for LUTs. The color panel is parked one height below its laid-out spot before
     * showColorEffectsPanel runs slideOut from there. The visual and time panel is hidden at once,
     * with no animation.
     */
    private fun hideVisualAndTimePanel() {
        findViewById<LinearLayout>(EditorIds.editorColorEffectsParentView).apply {
            translationY = height.toFloat()
            showColorEffectsPanel()
        }

        findViewById<ConstraintLayout>(EditorIds.editorVisualAndTimeEffectsParentView).visibility = INVISIBLE
    }

    private fun showVisualAndTimePanel() {
        transitionToEditorLayout()
    }

    /**
     * Outside the effect-editing states this is a silent no-op, unlike the timeline methods above,
     * which log.
     */
    fun commitTimelineEffect() {
        if (viewState == STATE_MASKS || viewState == STATE_EFFECTS || viewState == STATE_MUSIC) {
            findViewById<TimeLineEditorView>(EditorIds.editorTimeLineView).refreshEffects()
        }
    }

    /**
     * Parks the slider at max, so the intensity reads as full, and disables both the slider and
     * its value label. Moving progress to max reports max / max = 1.0 to onSeekProgress.
     */
    private fun disableEffectSeekBar() {
        findViewById<AppCompatSeekBar>(EditorIds.lutIntensitySeekBar).let {
            it.progress = it.max
            findViewById<TextView>(EditorIds.lutIntensityValueView).isEnabled = false
            it.isEnabled = false
        }
    }

    /**
     * Uses the integer half of max. With max 100 the slider sits at 50 and reports 0.5. With max
     * 101 it also sits at 50 and reports about 0.495.
     */
    private fun resetSeekBarProgress() {
        findViewById<TextView>(EditorIds.lutIntensityValueView).isEnabled = true
        findViewById<AppCompatSeekBar>(EditorIds.lutIntensitySeekBar).let {
            it.isEnabled = true
            it.progress = it.max / 2
        }
    }

    /**
     * Unlike notifyConfirm, this sends onApplyEffect, does not check isEffectApplying, and returns
     * to default from every state, including default, board and edit interaction. The early return
     * is reached only for a viewState with no mapping, and then the state is left unchanged.
     */
    fun confirmCurrentEffect() {
        if (viewState != STATE_DEFAULT && viewState != STATE_BOARD && viewState != STATE_EDIT_INTERACTION) {

            val effectType = mapStateToEffectType() ?: return

            callback?.onApplyEffect(effectType)
        }

        setState(STATE_DEFAULT)
    }

    /**
     * Picks the first checked item. With includeFirst false, a checked item at index 0 causes no
     * scroll. A checked item at index 3 is scrolled to either way, and no checked item gives -1
     * and no scroll.
     */
    private fun scrollToSelectedColorEffect(includeFirst: Boolean = true) {
        val currentList = colorEffectsAdapter.currentList
        val selectedEffect = currentList.firstOrNull { it.checked }
        val selectedIndex = if (selectedEffect != null) currentList.indexOf(selectedEffect) else -1
        if (selectedIndex > 0 || selectedIndex == 0 && includeFirst) {
            findViewById<RecyclerView>(EditorIds.editorColorEffectsRecyclerView).scrollToPosition(selectedIndex)
        }
    }

    /**
     * Unlike animateEditorOptions, this keeps no handle to the animator, so overlapping fades of
     * the action views are not cancelled and both run.
     */
    private fun animateActionViews(visible: Boolean) {
        val targetAlpha = if (visible) 1.0f else 0.0f

        actionViews.animateAlphaAll(targetAlpha).playTogether(
            onAnimationStart = {
                // on start
                if (visible) {
                    actionViews.forEach { view -> view.visibility = View.VISIBLE }
                }
            },
            onAnimationEnd = {
                // on end
                if (!visible) {
                    actionViews.forEach { view -> view.visibility = View.INVISIBLE }
                }
            }
        )
    }

    /**
     * Leaving LUTs over 250 ms: the color panel animates with slideIn while the action views fade
     * in. Navigation is off during the slide and comes back at the end, together with board
     * gestures.
     */
    private fun hideColorEffectsPanel() {
        arrayOf(findViewById<LinearLayout>(EditorIds.editorColorEffectsParentView).slideIn()).playTogether(
            250L,
            {
                animateActionViews(true)
                setNavigationButtonsClickable(false)
            },
            {
                setBoardGesturesEnabled(true)
                setNavigationButtonsClickable(true)
            },
            0L,
            animationInProgressCallback,
        )
    }

    /**
     * Leaving the effect-editing states: the surface and board return to scale 1 and move by
     * offsetY, the negative of the offset that transitionToEditorLayout applies, so with unchanged
     * sizes the two moves cancel out. With a 400 px panel, a 40 px top margin and 10 px padding it
     * is (400 - 40) / 2 - 10 = 170, against -170 on entry. The panel is hidden only once the
     * animation ends.
     */
    private fun transitionToEffectsEditing() {
        val backPadding = context.resources.getDimensionPixelSize(Dimens.editorBackButtonPadding)
        val backButtonMarginTop =
            (findViewById<AppCompatImageView>(EditorIds.editorBackView).layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
        val offsetY =
            (findViewById<ConstraintLayout>(EditorIds.editorVisualAndTimeEffectsParentView).height - backButtonMarginTop) / 2f - backPadding
        arrayOf(
            findViewById<SurfaceView>(EditorIds.editorSurfaceView).scaleAnimator(1f),
            findViewById<SurfaceView>(EditorIds.editorSurfaceView).translateYBy(offsetY),
            findViewById<BoardView>(EditorIds.editorBoardView).scaleAnimator(1f),
            findViewById<BoardView>(EditorIds.editorBoardView).translateYBy(offsetY),
            findViewById<ConstraintLayout>(EditorIds.editorVisualAndTimeEffectsParentView).slideIn(),
        ).playTogether(
            onAnimationStart = {
                animateActionViews(true)
                setNavigationButtonsClickable(false)
            },
            onAnimationEnd = {
                findViewById<ConstraintLayout>(EditorIds.editorVisualAndTimeEffectsParentView).visibility = INVISIBLE
                setBoardGesturesEnabled(true)
                setNavigationButtonsClickable(true)
            },
            animationInProgressCallback = animationInProgressCallback
        )
    }

    /**
     * Entering LUTs over 250 ms: the panel becomes visible as the animation starts, the action
     * views fade out, and board gestures and navigation turn off. Navigation returns at the end,
     * while board gestures stay off until hideColorEffectsPanel turns them back on.
     */
    private fun showColorEffectsPanel() {
        arrayOf(findViewById<LinearLayout>(EditorIds.editorColorEffectsParentView).slideOut()).playTogether(
            250L,
            {
                findViewById<LinearLayout>(EditorIds.editorColorEffectsParentView).visibility = View.VISIBLE
                animateActionViews(false)
                setBoardGesturesEnabled(false)
                setNavigationButtonsClickable(false)
            },
            {
                setNavigationButtonsClickable(true)
            },
            0L,
            animationInProgressCallback,
        )
    }

    /**
     * Scale is taken against the display height, not this view's height. With a 2000 px display, a
     * 40 px top margin and a 400 px panel, scaleTo is (2000 - 40 - 400) / 2000 = 0.78. offsetY is
     * (400 - 40) / -2 + 10 = -170, which lifts the surface and board above the panel.
     * The panel is parked one height below its laid-out spot first, so it slides up into that spot.
     */
    private fun transitionToEditorLayout() {
        val backButtonMarginTop =
            (findViewById<AppCompatImageView>(EditorIds.editorBackView).layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
        val editorHeight = findViewById<ConstraintLayout>(EditorIds.editorVisualAndTimeEffectsParentView).height
        val backButtonPadding = context.resources.getDimensionPixelSize(Dimens.editorBackButtonPadding)
        val windowHeight = resources.displayMetrics.heightPixels
        // An integer numerator over a float denominator, so the ratio keeps its fraction.
        val scaleTo = (windowHeight - backButtonMarginTop - editorHeight) / (windowHeight * 1f)
        val offsetY = (editorHeight - backButtonMarginTop) / -2f + backButtonPadding
        findViewById<ConstraintLayout>(EditorIds.editorVisualAndTimeEffectsParentView).translationY = editorHeight.toFloat()
        arrayOf(
            findViewById<SurfaceView>(EditorIds.editorSurfaceView).scaleAnimator(scaleTo),
            findViewById<SurfaceView>(EditorIds.editorSurfaceView).translateYBy(offsetY),
            findViewById<BoardView>(EditorIds.editorBoardView).scaleAnimator(scaleTo),
            findViewById<BoardView>(EditorIds.editorBoardView).translateYBy(offsetY),
            findViewById<ConstraintLayout>(EditorIds.editorVisualAndTimeEffectsParentView).slideOut()
        ).playTogether(
            onAnimationStart = {
                findViewById<ConstraintLayout>(EditorIds.editorVisualAndTimeEffectsParentView).visibility = View.VISIBLE
                timelineAdapter.refresh()
                animateActionViews(false)
                setBoardGesturesEnabled(false)
                setNavigationButtonsClickable(false)
            },
            onAnimationEnd = {
                findViewById<FrameLayout>(EditorIds.editorSurfaceContainer).apply {
                    // Lays out and redraws the container again once the scale and offset
                    // animations have finished.
                    requestLayout()
                    invalidate()
                }
                setNavigationButtonsClickable(true)
            },
            animationInProgressCallback = animationInProgressCallback
        )
    }

    fun setPlaybackEnabled(enabled: Boolean) {
        findViewById<PlaybackControllerView>(EditorIds.editorPlaybackControllerView).setPlayButtonActivated(enabled)
    }

    /**
     * Cancel leaves viewState unchanged here.
     */
    private fun notifyCancel() {
        if (isEffectApplying) return
        callback?.onCancel()
    }

    /**
     * Confirms only in the four states that have an effect type. In default, board or edit
     * interaction, nothing is sent and the state stays as it is. A confirm that arrives while an
     * effect is applying is dropped, not queued.
     */
    private fun notifyConfirm() {
        if (isEffectApplying) return
        mapStateToEffectType()?.let {
            callback?.onConfirmEffect(it)
            setState(STATE_DEFAULT)
        }
    }

    /**
     * These are the same numbers the effect buttons send through onEffectTypeSelected. States
     * without an effect type give null.
     */
    private fun mapStateToEffectType(): Int? {
        return when (viewState) {
            STATE_LUTS -> 1000
            STATE_MASKS -> 2001
            STATE_EFFECTS -> 2002
            STATE_MUSIC -> 1001
            else -> null
        }
    }

    /**
     * Only this path writes lastClickTime, and that timestamp also gates onInterceptTouchEvent. An
     * accepted tap therefore blocks the other debounced buttons and keeps touches from the
     * children until the window passes.
     */
    private fun View.setOnClickWithDebounce(action: (View) -> Unit) {
        setOnClickListener {
            if (isClickAllowed()) {
                lastClickTime = SystemClock.elapsedRealtime()
                action(it)
            }
        }
    }

    /**
     * Every user action leaves the overlay through this interface, held in callback. Each call is
     * skipped when callback is null.
     */
    interface EditorCallback {
        fun getScaleFactor(): Float
        fun onThumbsParamsChanged(thumbParams: ThumbnailsView.ThumbParams)
        fun onSeek(progress: Int)
        fun onTextClick()
        fun onSeekStart()
        fun onSeekStop()
        fun onPlayClick()
        /**
         * Receives the number that mapStateToEffectType returns for the state just entered.
         */
        fun onEffectTypeSelected(frameBaseEffectType: Int)
        fun onMusicClick()
        /**
         * Progress over max, from 0 to 1, sent on every change of the LUT intensity slider,
         * programmatic ones included.
         */
        fun onSeekProgress(progress: Float)
        fun onColorEffectSelected(effect: CheckableArEffect)
        /**
         * Sent by confirmCurrentEffect. onConfirmEffect instead comes from done or an outside tap,
         * through notifyConfirm.
         */
        fun onApplyEffect(type: Int)
        fun onConfirmEffect(type: Int)
        /**
         * Sent from the playback controller's cancel, unless an effect is applying.
         */
        fun onCancel()
        fun onUndoClick()
        fun onNextClick()
        fun onStickersClick()
        fun onInteractionsClick()
        fun onBlurClick()
        fun onBackClick()
        fun onTrimClick()
    }
}
