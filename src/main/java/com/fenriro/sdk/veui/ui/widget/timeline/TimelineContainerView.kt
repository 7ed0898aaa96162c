/*
 * Hosts a horizontally scrolling editor timeline in which a video strip, an effects strip or a
 * single-range strip, a time label and a volume view all follow one pixel scroll position. Finger
 * drags, flings and Scroller-driven scrolls change that position. dispatchDraw advances the
 * Scroller, clamps the position to 0..maxPosition, converts it to milliseconds through
 * timeMsPerPixel and reports it through TimelineActionCallback. The player feeds positions back
 * through setPlayerPosition, which is ignored while a drag or a scroller animation owns the
 * position. Scale gestures go to the video container, whose onScaleChanged callback sets
 * timeMsPerPixel, and the children reach the host only through adapters installed in init.
 */
package com.fenriro.sdk.veui.ui.widget.timeline

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.ParcelUuid
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import app.editor.TimelineItemRenderer
import app.extensions.setThrottledClickListener
import app.timeline.gesture.DragMode
import app.timeline.gesture.FlingListener
import app.timeline.gesture.SelectionMode
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread
import com.google.android.material.textview.MaterialTextView
import effects.music.MusicTimelineItem
import gesture.LongPressDetector
import transition.TransitionData
import res.Dimens
import res.EditorIds
import res.LayoutIds
import res.Styleable
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.properties.Delegates

class TimelineContainerView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0,
) : ConstraintLayout(context, attr, defStyle) {

    /**
     * Contract for the host screen. Only onPositionUpdated, formatTimeLabel, getAspectRatio,
     * isZoomEnabled, onActionStarted and onThumbParamsChanged must be implemented; the rest
     * default to no-ops, zero, false or null. Every call goes through a safe call on
     * actionCallback, so while it is null the call sites fall back to their own literals.
     */
    internal interface TimelineActionCallback {
        fun onSeekRequested(positionMs: Long) {}
        /**
         * notifyPositionChanged passes its updateTime flag as isPlaying and allowDispatch as
         * notifyListeners. Drags and running scrolls pass true for notifyListeners, while a finger
         * lift or a finished scroll passes false.
         */
        fun onPositionUpdated(positionMs: Long, isPlaying: Boolean, notifyListeners: Boolean)
        fun getEffectMinDurationMs(): Long = 0L
        fun isEffectLocked(): Boolean = false
        fun prepareEffect(effect: MusicTimelineItem): MusicTimelineItem? = null
        fun onEffectTapped(effect: MusicTimelineItem): Boolean = false
        fun onEffectRemoved(effect: MusicTimelineItem) {}
        fun formatTimeLabel(durationMs: Long): String
        fun onEffectSelected(effect: MusicTimelineItem?) {}
        fun onRangeSelected(range: VideoRecordRange?) {}
        fun onRangeChanged(range: VideoRecordRange) {}
        fun onAddVideoClick() {}
        fun getVideoDurationMs(): Long = 0L
        fun onTransitionChanged(transitionData: TransitionData) {}
        fun getAspectRatio(): Float
        fun isZoomEnabled(): Boolean
        fun onActionStarted(dragMode: DragMode)
        fun onRangeDragged(videoRecordRange: VideoRecordRange) {}
        fun onEffectDragState(state: Boolean) {}
        fun canDragEffects(): Boolean = false
        fun onThumbParamsChanged(thumbParams: TimelineVideoContainerView.ThumbParams)
    }

    private val volumeOffsetPx = context.resources.getDimensionPixelSize(Dimens.timeline_volume_offset)
    /**
     * Multiplier on fling velocity, read from XML in init with a default of 1.3. With that
     * default, a 1000 px/s fling is treated as 1300 px/s.
     */
    private val flingVelocityScale: Float
    /**
     * Read in init before setupChildCallbacks, which uses it to show or hide the add-video button.
     */
    private val addVideoEnabled: Boolean
    /**
     * Drives flings and programmatic scrolls. Its currX is read only in dispatchDraw, so an
     * animation advances only while the view keeps being redrawn.
     */
    private val scroller = Scroller(context, DecelerateInterpolator())
    private lateinit var detector: GestureDetector
    /**
     * False while a fling or programmatic scroll owns the position. setPlayerPosition is ignored
     * until dispatchDraw sees the scroller finish and sets this back to true.
     */
    private var syncWithPlayer = true
    /**
     * baseScale holds the committed scale between gestures and currentScale the live one, so each
     * gesture multiplies the previous result. For example, base 2 with a gesture factor of 1.5
     * gives 3, which onScaleEnd commits as the next base.
     */
    private val scaleDetector = LongPressDetector(object : LongPressDetector.Listener {
        private var baseScale = 1f
        private var currentScale = 1f
        private var lastInput = 1f

        override fun onScaleStart() {
            findViewById<TimelineVideoContainerView>(EditorIds.timelineVideoContainerView).markThumbsScaled()
            actionCallback?.onActionStarted(DragMode.SCALE)
        }

        override fun onScaleEnd() {
            // Without this commit, the next gesture would restart from the old base and the strip
            // would jump back.
            baseScale = currentScale
            findViewById<TimelineVideoContainerView>(EditorIds.timelineVideoContainerView).notifyThumbParams()
        }

        override fun onLongPressScale(scale: Float) {
            // Factor changes of 0.005 or less are dropped. The product is clamped to scaleRange,
            // 0.1 to 5.
            if (kotlin.math.abs(scale - lastInput) > 0.005) {
                currentScale = (baseScale * scale).coerceIn(scaleRange)
                findViewById<TimelineVideoContainerView>(EditorIds.timelineVideoContainerView).setScale(currentScale)
                lastInput = scale
            }
        }
    })

    private fun formatTimeLabel(durationMs: Long): String {
        return actionCallback?.formatTimeLabel(durationMs) ?: ""
    }

    /**
     * Pixel positions are divided by this value to get milliseconds, and milliseconds are
     * multiplied by it to get pixels, so 0.1 maps 500 px to 5000 ms. Each assignment requests a
     * seek to the time under the current position at the new value. It starts at 0.0 and is
     * assigned only in onScaleChanged.
     */
    private var timeMsPerPixel: Double by Delegates.observable(0.0) { _, _, msPerPixel ->
        actionCallback?.onSeekRequested((scrollPosition / msPerPixel).roundToLong())
    }

    /**
     * Returns 0 until timeMsPerPixel has been set. The result is rounded, so 1234 ms at 0.1 gives
     * 123 px.
     */
    private fun timeToScrollPosition(positionMs: Int): Int {
        return (positionMs * timeMsPerPixel).roundToInt()
    }

    private fun setupGestureDetector() {
        val listener = object : FlingListener() {
            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float,
            ): Boolean {
                // The velocity is negated because a finger moving right moves the timeline toward
                // earlier positions. The Scroller keeps the fling's end between 0 and maxPosition
                // horizontally.
                val scaledVelocityX = (velocityX * flingVelocityScale).roundToInt()
                scroller.fling(scrollPosition, 0, -scaledVelocityX, 0, 0, maxPosition, 0, 10)
                // Hands the position to the scroller so player updates do not pull it back
                // mid-fling. redraw starts the dispatchDraw loop that advances the fling.
                syncWithPlayer = false
                redraw()
                return true
            }
        }
        detector = GestureDetector(context, listener)
    }

    /**
     * Installs the adapters through which each child reads the host's position, half width and end
     * position and forwards its events to actionCallback. Must run after inflate so findViewById
     * finds the children.
     */
    private fun setupChildCallbacks() {
        findViewById<TimelineVideoContainerView>(EditorIds.timelineVideoContainerView).actionCallback =
            object : TimelineVideoContainerView.ActionCallback {
                // Half the view width; it stays 0 until the first onSizeChanged.
                override val startPosition get() = halfWidth
                override val currentPosition get() = scrollPosition

                // Fractional pixel shift left over from previous scale steps
                private var partial = 0.0
                // Shifts scrollPosition so the time under it stays fixed when the scale changes.
                // At 300 px, going from 0.1 to 0.12 adds 300 × 0.2 = 60, and both 300/0.1 and
                // 360/0.12 give 3000 ms. Only whole pixels are applied and the remainder stays in
                // partial, so repeated small steps do not drift. While timeMsPerPixel is still 0,
                // nothing is shifted.
                override fun onScaleChanged(scale: Double) {
                    val xdiff = if (timeMsPerPixel != 0.0) {
                        partial += currentPosition * (scale / timeMsPerPixel - 1)
                        val x = partial.toInt()
                        partial -= x
                        x
                    } else {
                        0
                    }
                    // The shifted position is not clamped here; clamping happens on the next drag
                    // or scroller step.
                    scrollPosition += xdiff
                    // Assigned after the shift so that the observable's seek uses the adjusted
                    // position together with the new value.
                    timeMsPerPixel = scale
                    findViewById<TimelineEffectsContainerView>(EditorIds.timelineEffectContainerView).setTimeMsPerPixel(scale)
                    invalidate()
                }

                // Cancels any fling, then scrolls by xDiff pixels over the Scroller's default
                // duration. Clearing syncWithPlayer keeps player updates out until the scroll
                // ends, and invalidate starts it.
                override fun onItemMoved(xDiff: Int) {
                    scroller.forceFinished(true)
                    scroller.startScroll(currentPosition, 0, xDiff, 0)
                    syncWithPlayer = false
                    invalidate()
                }

                override val durationMs: Long
                    get() = actionCallback?.getVideoDurationMs() ?: 0L

                override fun onTransitionClick(transitionData: TransitionData) {
                    actionCallback?.onTransitionChanged(transitionData)
                }

                // Falls back to 1.25 when no host callback is set.
                override val aspectRatio: Float
                    get() = actionCallback?.getAspectRatio() ?: 1.25f

                override fun onRangeSelected(range: VideoRecordRange?) {
                    actionCallback?.onRangeSelected(range)
                }

                override fun onRangeClick(range: VideoRecordRange) {
                    actionCallback?.onRangeChanged(range)
                }

                override fun onRangeDragEnd(range: VideoRecordRange) {
                    actionCallback?.onRangeDragged(range)
                }

                override fun formatDuration(durationMs: Long): String {
                    return actionCallback?.formatTimeLabel(durationMs) ?: ""
                }

                override fun onDragStart() {
                    actionCallback?.onActionStarted(DragMode.VIDEO_DRAG)
                }

                override fun onThumbParamsChanged(thumbParams: TimelineVideoContainerView.ThumbParams) {
                    actionCallback?.onThumbParamsChanged(thumbParams)
                }
            }
        // Forwards effect-strip events to actionCallback. Method names differ between the two
        // interfaces (isPointerEnabled answers with isEffectLocked, for example), so these
        // pairings are the only link between them.
        findViewById<TimelineEffectsContainerView>(EditorIds.timelineEffectContainerView).actionCallback =
            object : TimelineEffectsContainerView.ActionCallback {
                override fun onDragEffectUpdated(effect: MusicTimelineItem): MusicTimelineItem? {
                    return actionCallback?.prepareEffect(effect)
                }

                override fun getStartPosition() = halfWidth
                override fun getTimelineEndPositionPx() = maxPosition
                override fun getTimelinePlayerTotalWidthMs(): Long {
                    return actionCallback?.getEffectMinDurationMs() ?: 0L
                }

                override fun isPointerEnabled(): Boolean {
                    return actionCallback?.isEffectLocked() ?: false
                }

                override fun getCurrentPosition() = scrollPosition
                override fun onDragEffectMove(effect: MusicTimelineItem): Boolean {
                    return actionCallback?.onEffectTapped(effect) ?: false
                }

                override fun onEffectMoved(effect: MusicTimelineItem) {
                    actionCallback?.onEffectRemoved(effect)
                }

                override fun onEffectSelected(effect: MusicTimelineItem?) {
                    actionCallback?.onEffectSelected(effect)
                }

                override fun isEditingEffects(): Boolean {
                    return actionCallback?.canDragEffects() ?: false
                }

                // The top indicator follows showMax and the bottom one follows showMin;
                // isInvisible keeps their layout space while they are hidden.
                override fun onOverscroll(showMax: Boolean, showMin: Boolean) {
                    findViewById<View>(EditorIds.timelineEffectContainerTopIncrementIndicatorView).isInvisible = !showMax
                    findViewById<View>(EditorIds.timelineEffectContainerBottomIncrementIndicatorView).isInvisible = !showMin
                }

                override fun onScrollBoundsChanged(atStart: Boolean, atEnd: Boolean) {
                    findViewById<View>(EditorIds.timelineEffectContainerTopShadowView).isInvisible = !atStart
                    findViewById<View>(EditorIds.timelineEffectContainerBottomShadowView).isInvisible = !atEnd
                }

                // Same path as onItemMoved: the Scroller moves the position by xDiff and
                // dispatchDraw reports each step.
                override fun autoScroll(xDiff: Int) {
                    scroller.forceFinished(true)
                    scroller.startScroll(getCurrentPosition(), 0, xDiff, 0)
                    syncWithPlayer = false
                    invalidate()
                }

                override fun onDragStarted() {
                    actionCallback?.onActionStarted(DragMode.EFFECT_DRAG)
                }

                override fun onNewTimeline(state: Boolean) {
                    actionCallback?.onEffectDragState(state)
                }
            }
        // The single-range view reads only the end and current positions from the host.
        findViewById<TimelineSingleView>(EditorIds.timelineSingleTimelineView).setActionCallback(
            object : TimelineSingleView.TimelineSingleActionCallback {
                override fun getEndPosition() = maxPosition
                override fun getCurrentPosition() = scrollPosition
            })
        // Visibility is fixed once from the XML attribute; clicks go through the throttled
        // listener to the host.
        findViewById<AppCompatImageView>(EditorIds.timelineAddVideo).apply {
            isVisible = addVideoEnabled
            setThrottledClickListener {
                actionCallback?.onAddVideoClick()
            }
        }
        // Tapping the bottom touch line clears the range selection by reporting null.
        findViewById<View>(EditorIds.timelineContainerBottomTouchLine).setThrottledClickListener {
            actionCallback?.onRangeSelected(null)
        }
    }

    /**
     * Converts scrollPosition to milliseconds and reports it, returning early while timeMsPerPixel
     * is 0 so nothing is divided by zero. The labelled currentTimeMs follows only when it is more
     * than 100 ms off: moving from 1000 to 1080 ms keeps the label at 1000 while the callback
     * still gets 1080.
     */
    private fun notifyPositionChanged(updateTime: Boolean, allowDispatch: Boolean) {
        if (timeMsPerPixel == 0.0) {
            return
        }
        val timeLabel = (scrollPosition / timeMsPerPixel).roundToLong()
        if ((timeLabel - currentTimeMs).absoluteValue > 100) {
            currentTimeMs = timeLabel
        }
        // redraw schedules another dispatchDraw, which is what keeps a running Scroller animation
        // stepping.
        redraw()
        actionCallback?.onPositionUpdated(timeLabel, updateTime, allowDispatch)
    }

    /**
     * Fixes the label width at 1.5 times the measured width of its current text, so later time
     * strings do not change its width. Runs each time thumbs meta arrives.
     */
    private fun setupLabel() {
        val label = findViewById<MaterialTextView>(EditorIds.timelineCurrentTime)
        label.text = formatTimeLabel(scrollPosition.toLong())
        label.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        label.layoutParams = label.layoutParams.apply {
            width = (label.measuredWidth * 1.5f).roundToInt()
        }
    }

    /**
     * Keeps the volume view pinned to the strip start, which sits halfWidth from the left edge and
     * moves left as the position grows. For example, halfWidth 540, position 200 and offset 16
     * give x = 356.
     */
    private fun adjustVolumeViewPosition() {
        findViewById<VideoVolumeView>(EditorIds.videoVolumeView).apply {
            x = (halfWidth - scrollPosition + volumeOffsetPx).toFloat()
        }
    }

    /**
     * SINGLE shows the single-range view and hides the effects strip, and MULTI does the reverse.
     * The initial MULTI value runs no handler, so the starting visibility comes from the layout.
     * dispatchDraw also uses this mode to pick which of the two views to invalidate.
     */
    var mode: SelectionMode by Delegates.observable(SelectionMode.MULTI) { _, _, mode ->
        val showSingle = mode == SelectionMode.SINGLE
        findViewById<TimelineSingleView>(EditorIds.timelineSingleTimelineView).isVisible = showSingle
        findViewById<TimelineEffectsContainerView>(EditorIds.timelineEffectContainerView).isVisible = !showSingle
        requestLayout()
    }

    /**
     * When false, both touch handlers swallow every event without scrolling.
     */
    private var touchEnabled = true
    /**
     * The timeline position in pixels. All three child adapters read it as their current position.
     */
    private var scrollPosition = 0
    /**
     * Time shown by the label. notifyPositionChanged updates it with a 100 ms threshold, and
     * setPlayerPosition sets it exactly.
     */
    private var currentTimeMs = 0L
    private var halfWidth = 0

    /**
     * Re-read from the video container on every access and never cached.
     */
    private val maxPosition: Int
        get() {
            return findViewById<TimelineVideoContainerView>(EditorIds.timelineVideoContainerView).imageAreaRange
        }

    private fun redraw() {
        invalidate()
    }

    /**
     * Order matters here. The layout is inflated before any findViewById, and both
     * attribute-backed vals are assigned before setupChildCallbacks reads addVideoEnabled. The
     * layout direction is forced to LTR so positions and x offsets are not mirrored.
     */
    init {
        layoutDirection = LAYOUT_DIRECTION_LTR
        inflate(context, LayoutIds.view_timeline_container, this)

        val attributes = context.obtainStyledAttributes(attr, Styleable.TimelineContainerView)
        flingVelocityScale = attributes.getFloat(Styleable.TimelineContainerView_flingVelocityScale, 1.3f)
        addVideoEnabled = attributes.getBoolean(Styleable.TimelineContainerView_addVideoEnabled, false)
        attributes.recycle()

        setupChildCallbacks()
        setupGestureDetector()
    }

    /**
     * Set by the host after construction. Every use is a safe call, so events before that are
     * dropped or fall back to defaults.
     */
    internal var actionCallback: TimelineActionCallback? = null

    /**
     * Runs the position loop each frame. A running Scroller moves the position and reports it with
     * dispatch on, and the first frame after it stops restores player sync and reports once with
     * dispatch off. The tracking children are then invalidated and the label and volume view
     * updated before the children draw.
     */
    override fun dispatchDraw(canvas: Canvas) {

        if (scroller.computeScrollOffset()) {
            scrollPosition = max(scroller.currX, 0).coerceAtMost(maxPosition)
            notifyPositionChanged(true, true)
        } else if (!syncWithPlayer) {
            syncWithPlayer = true
            notifyPositionChanged(true, false)
        }
        findViewById<TimelineVideoContainerView>(EditorIds.timelineVideoContainerView).invalidate()
        findViewById<MaterialTextView>(EditorIds.timelineCurrentTime).apply {
            text = formatTimeLabel(currentTimeMs)
        }
        when (mode) {
            SelectionMode.SINGLE -> findViewById<TimelineSingleView>(EditorIds.timelineSingleTimelineView).invalidate()
            SelectionMode.MULTI -> findViewById<TimelineEffectsContainerView>(EditorIds.timelineEffectContainerView).invalidate()
        }

        adjustVolumeViewPosition()
        super.dispatchDraw(canvas)
    }

    /**
     * Always claims the gesture, whatever the children return, so this view keeps receiving the
     * rest of the event stream.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        super.dispatchTouchEvent(ev)
        return true
    }

    /**
     * Decides per event whether the container takes the gesture from its children. Disabled touch
     * and active scaling take it, and an event that either strip handles itself stays with that
     * strip. Otherwise, a horizontal move of more than 10 px from the down point starts a
     * container drag.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (!touchEnabled) {
            return true
        }

        if (actionCallback?.isZoomEnabled() == true) {
            scaleDetector.onTouchEvent(event)
        }

        if (scaleDetector.isScaling) {
            return true
        }

        // Both child handlers are called directly, so the effects strip sees each event first and
        // the video strip is skipped when the effects strip consumes it.
        if (findViewById<TimelineEffectsContainerView>(EditorIds.timelineEffectContainerView).onInterceptTouchEvent(event) ||
            findViewById<TimelineEffectsContainerView>(EditorIds.timelineEffectContainerView).onTouchEvent(event)
        ) {
            return false
        }

        if (findViewById<TimelineVideoContainerView>(EditorIds.timelineVideoContainerView).onInterceptTouchEvent(event) ||
            findViewById<TimelineVideoContainerView>(EditorIds.timelineVideoContainerView).onTouchEvent(event)
        ) {
            return false
        }

        lastTouchX = event.x
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new touch stops any fling so the finger takes over the position.
                scroller.forceFinished(true)
                isDragging = false
                downTouchX = event.x
            }

            MotionEvent.ACTION_UP -> {
                if (isDragging) {
                    isDragging = false
                    return true
                }
            }

            MotionEvent.ACTION_MOVE -> {
                val diff = abs(event.x - downTouchX)
                // Measured from the down point rather than the previous event, so slow drags still
                // cross the 10 px threshold.
                if (diff > 10f) {
                    isDragging = true
                    return true
                }
            }
        }
        return false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Integer division drops the odd pixel, so a width of 1081 gives 540.
        halfWidth = w / 2
    }

    /**
     * Scrolls by finger movement once the container owns the gesture; scaling and fling detection
     * are handled before the drag logic.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!touchEnabled) {
            return true
        }

        if (actionCallback?.isZoomEnabled() == true) {
            scaleDetector.onTouchEvent(event)
        }

        if (scaleDetector.isScaling) {
            scaleInProgress = true
            return true
        }

        // When one of two fingers lifts after a scale, the remaining finger's x becomes the drag
        // origin so the next move does not jump. actionIndex is the lifting pointer and (index +
        // 1) % 2 picks the other one, so pointer 0 is used when pointer 1 lifts.
        if (scaleInProgress && event.actionMasked == MotionEvent.ACTION_POINTER_UP && event.pointerCount == 2) {
            scaleInProgress = false
            lastTouchX = event.getX((event.actionIndex + 1) % 2)
            return true
        }

        // Receives every event so it can detect a fling on release; its listener then starts the
        // Scroller.
        detector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                notifyPositionChanged(true, true)
            }

            MotionEvent.ACTION_UP -> {
                isDragging = false
                notifyPositionChanged(true, false)
            }

            MotionEvent.ACTION_MOVE -> {
                isDragging = true
                // Content follows the finger: moving right by 30 px lowers the position by 30, and
                // the result is clamped to 0..maxPosition.
                scrollPosition -= (event.x - lastTouchX).roundToInt()
                scrollPosition = max(scrollPosition, 0).coerceAtMost(maxPosition)
                notifyPositionChanged(true, true)
            }
        }
        // Updated after every event so the next move uses the delta since this one.
        lastTouchX = event.x
        return isDragging
    }

    private var lastTouchX = 0f
    private var downTouchX = 0f
    /**
     * Set by a move past the threshold in onInterceptTouchEvent or by any move in onTouchEvent.
     * While true, setPlayerPosition does nothing.
     */
    private var isDragging = false
    /**
     * Set while a scale gesture runs so that the pointer-up ending it can reset lastTouchX.
     */
    private var scaleInProgress = false

    fun setEnabledTouch(enabled: Boolean) {
        touchEnabled = enabled
    }

    fun setMaxVisibleTimelineCount(maxTimelinesCount: Int) {
        findViewById<TimelineEffectsContainerView>(EditorIds.timelineEffectContainerView).maxVisibleTimelineCount = maxTimelinesCount
    }

    /**
     * Applies a player position only when no user drag, video-item drag or Scroller owns the
     * position. It caps the pixel value at maxPosition and sets the label time exactly. It does
     * not call onPositionUpdated, so the position is not echoed back to the player.
     */
    fun setPlayerPosition(positionMs: Long) {
        if (!isDragging && syncWithPlayer && !findViewById<TimelineVideoContainerView>(EditorIds.timelineVideoContainerView).hasDraggedItem()) {
            scrollPosition = min(timeToScrollPosition(positionMs.toInt()), maxPosition)
            currentTimeMs = positionMs
            redraw()
        }
    }

    fun setSelectedEffect(effect: MusicTimelineItem?) {
        findViewById<TimelineEffectsContainerView>(EditorIds.timelineEffectContainerView).setSelectedEffect(effect)
    }

    fun setSelectedRange(range: VideoRecordRange?) {
        findViewById<TimelineVideoContainerView>(EditorIds.timelineVideoContainerView).selectedRange = range
    }

    var shouldSetThumbsParamsDirectly: Boolean
        get() = findViewById<TimelineVideoContainerView>(EditorIds.timelineVideoContainerView).shouldSetThumbsParamsDirectly
        set(value) {
            findViewById<TimelineVideoContainerView>(EditorIds.timelineVideoContainerView).shouldSetThumbsParamsDirectly = value
        }

    fun setThumbs(thumbs: Map<ParcelUuid, List<Bitmap>>) {
        findViewById<TimelineVideoContainerView>(EditorIds.timelineVideoContainerView).setThumbs(thumbs)
    }

    internal fun setThumbsMeta(meta: ThumbCollectorThread.ResultVideoThumbsMeta) {
        findViewById<TimelineVideoContainerView>(EditorIds.timelineVideoContainerView).setThumbsMeta(meta)
        setupLabel()
    }

    fun setTimelineCount(count: Int) {
        findViewById<TimelineEffectsContainerView>(EditorIds.timelineEffectContainerView).timelineCount = count
    }

    fun setTimelineViewProvider(provider: TimelineItemRenderer) {
        findViewById<TimelineEffectsContainerView>(EditorIds.timelineEffectContainerView).timelineViewProvider = provider
    }

    fun setVideoVolumeString(volume: String) {
        findViewById<VideoVolumeView>(EditorIds.videoVolumeView).setVolumeText(volume)
    }

    fun setVideoSelectable(selectable: Boolean) {
        findViewById<TimelineVideoContainerView>(EditorIds.timelineVideoContainerView).setVideoSelectable(selectable)
    }

    fun setAddVideoActivated(activated: Boolean) {
        findViewById<AppCompatImageView>(EditorIds.timelineAddVideo).isActivated = activated
    }

    fun resetSingleTimeline() {
        findViewById<TimelineSingleView>(EditorIds.timelineSingleTimelineView).reset()
    }

    fun setVideoRanges(
        ranges: List<VideoRecordRange>,
        transitions: List<TransitionData> = emptyList(),
    ) {
        findViewById<TimelineVideoContainerView>(EditorIds.timelineVideoContainerView).updateTimeline(ranges, transitions)
    }

    fun setVolumeVisible(show: Boolean) {
        findViewById<VideoVolumeView>(EditorIds.videoVolumeView).isVisible = show
    }

    /**
     * Converted with timeMsPerPixel, so this gives 0 until the scale has been set;
     * setSingleEndTime behaves the same way.
     */
    fun setSingleStartTime(positionMs: Int) {
        findViewById<TimelineSingleView>(EditorIds.timelineSingleTimelineView).setStartPosition(timeToScrollPosition(positionMs))
    }

    fun setSingleEndTime(positionMs: Int) {
        findViewById<TimelineSingleView>(EditorIds.timelineSingleTimelineView).setEndPosition(timeToScrollPosition(positionMs))
    }

    fun setEffectsList(trackList: List<MusicTimelineItem>) {
        findViewById<TimelineEffectsContainerView>(EditorIds.timelineEffectContainerView).setEffectsInfo(trackList)
    }

    fun setDurationLabel(duration: Long) {
        findViewById<MaterialTextView>(EditorIds.timelineDuration).text = formatTimeLabel(duration)
    }

    companion object {
        /**
         * Bounds for the accumulated long-press scale factor.
         */
        private val scaleRange = 0.1f..5f
    }
}
