/*
 * Lays out a horizontal strip of video clip views and optional transition markers, converting
 * milliseconds to pixels with a scale factor. updateTimeline reconciles clip views by mediaId, and
 * changes are batched through a posted runnable that runs layoutItems, which places each clip with
 * updateItemPosition. A long click on a clip edge attaches the drag helper. DragCallback then
 * resizes that clip through resizeItem, and a Scroller-driven runnable keeps resizing while the
 * finger rests near a screen edge. No clip is placed while scale is zero, so thumb metadata must
 * arrive first, and setScale then multiplies baseScale.
 */
package com.fenriro.sdk.veui.ui.widget.timeline

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.Scroller
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread
import app.extensions.setThrottledClickListener
import gesture.TapDetector
import res.Dimens
import res.DrawableRes
import res.EditorIds
import res.Styleable
import app.timeline.gesture.TimelinePointersView
import app.timeline.gesture.TimelineTouchListener
import timeline.VideoTimelineContainerView
import timeline.VideoTimelineView
import app.timeline.gesture.effectDragMode
import transition.TransitionData
import app.ui.AnimationDuration
import app.android.TimeUtils
import views.TransitionView
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sign

/**
 * Frame layout whose children are TimelinePointersView clips and TransitionView markers. It places
 * them by setting x and y directly rather than through layout params, and it scrolls by moving its
 * own x.
 */
@SuppressLint("ClickableViewAccessibility")
internal class TimelineVideoContainerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Share of containerWidth at each side that triggers auto-scroll during a drag, clamped to
     * 0..1; with 0.1 and a 1080 px container the zones are x < 108 and x > 972.
     */
    private val edgeZoneRatio: Float
    /**
     * Pixels added to the auto-scroll target on each throttled autoScroll call while the finger
     * stays in an edge zone.
     */
    private val scrollStep: Int
    private val itemHeight: Int
    private val cornerRadius: Float
    private val itemLayoutId: Int
    private val secondaryLayoutId: Int
    private val barColor: Int
    private val transitionBackgroundId: Int
    private val transitionSize: Int
    private val transitionIconSize: Int

    private val onItemClick: (View) -> Unit
    private val onItemLongClick: View.OnLongClickListener
    private val dragHelper: TimelineTouchListener
    private val onTransitionClick: (View) -> Unit
    private val gestureDetector: TapDetector
    /**
     * Drives auto-scroll; scrollRunnable reads currX from it and applies only the part not yet
     * applied.
     */
    private val scroller: Scroller
    private val layoutRunnable: Runnable
    private val scrollRunnable: Runnable
    private val handler: Handler

    /**
     * Scroller X already applied to the dragged clip, so each runnable tick resizes by the new
     * increment only; reset to 0 when scrolling stops and when a drag is attached.
     */
    private var scrollOffset = 0

    /**
     * This action callback will be notified about any layout changes
     */
    internal var actionCallback: ActionCallback? = null

    /**
     * Selected item which must be notified [actionCallback]
     */
    internal var selectedRange: VideoRecordRange? = null
        set(value) {
            field = value
            scheduleLayoutUpdate()
        }

    /**
     * Flag whether thumbnail params should be updated immediately from this view or not.
     */
    internal var shouldSetThumbsParamsDirectly = false
        set(value) {
            field = value
            scheduleLayoutUpdate()
        }

    /**
     * Scale factor
     */
    private var scale = 0.0
    /**
     * Pixels per millisecond at which containerWidth spans the screen duration from the thumb
     * metadata; setScale multiplies it by the zoom ratio.
     */
    private var baseScale = 0.0
    /**
     * Once markThumbsScaled sets this, thumbnails are drawn at scale / previousScale relative to
     * the scale they were generated for; new metadata clears it.
     */
    private var thumbsScaled = false
    private var previousScale = 0.0
    /**
     * Width of one thumbnail, computed once in onSizeChanged; a non-zero value means that step
     * already ran.
     */
    private var imageWidth = 0
    /**
     * Measured width capped at the screen width; used for edge zones, baseScale and thumbnails per
     * screen.
     */
    private var containerWidth = 0
    /**
     * currentPosition seen at the last draw outside a drag; onDragEnd subtracts it to turn an edge
     * x into a play position.
     */
    private var lastPosition = 0
    /**
     * False while a Scroller-driven auto-scroll is running; onDragMove resizes directly only when
     * this is true.
     */
    private var isIdle = true

    /**
     * Kept in the order of the ranges given to updateTimeline; the order matters because each
     * clip's x is the sum of the widths before it.
     */
    private var timelineItems: List<Pair<VideoRecordRange, TimelinePointersView>> = emptyList()
    private var transitionItems: List<Pair<TransitionData, TransitionView>> = emptyList()

    /**
     * Reads the styled attributes, wires the click, long-click, drag and tap handlers, and builds
     * the auto-scroll runnable.
     */
    init {
        val array = context.obtainStyledAttributes(attrs, Styleable.timelineVideoContainerView)
        edgeZoneRatio = array.getFloat(
            Styleable.edgeZoneRatio,
            DEFAULT_EDGE_ZONE_RATIO
        ).coerceIn(0f, 1f)
        scrollStep = array.getDimensionPixelOffset(
            Styleable.scrollStep,
            context.resources.getDimensionPixelSize(Dimens.scrollStep)
        )
        itemHeight = array.getDimensionPixelSize(
            Styleable.itemHeight,
            context.resources.getDimensionPixelSize(Dimens.itemHeight)
        )
        cornerRadius = array.getDimension(Styleable.cornerRadius, 0f)
        itemLayoutId = array.getResourceId(Styleable.itemLayout, DrawableRes.itemPrimary)
        secondaryLayoutId = array.getResourceId(Styleable.secondaryLayout, DrawableRes.itemSecondary)
        transitionBackgroundId = array.getResourceId(Styleable.transitionBackground, DrawableRes.transitionBackground)
        transitionSize = array.getDimensionPixelSize(
            Styleable.transitionSize,
            context.resources.getDimensionPixelSize(Dimens.transitionSize)
        )
        transitionIconSize = array.getDimensionPixelSize(
            Styleable.transitionIconSize,
            context.resources.getDimensionPixelSize(Dimens.transitionIconSize)
        )
        barColor = array.getColor(Styleable.barColor, Color.WHITE)

        array.recycle() // Always call recycle on TypedArray

        // Touches that reach the container itself only feed the tap detector, so a tap on empty
        // space clears the selection through onRangeSelected(null).
        setOnTouchListener { v, event -> handleTouch(v, event) }

        // Raises the tapped clip and reports its range; does nothing while
        // setVideoSelectable(false) is in effect.
        onItemClick = onItemClick@{
            if (!videoSelectable) return@onItemClick
            it.elevation = 10f
            it.getViewRange()?.let { range ->
                actionCallback?.onRangeSelected(range)
            }
        }
        onItemLongClick = OnLongClickListener { handleItemLongClick(it) }
        dragHelper = TimelineTouchListener(DragCallback())
        // The tag is the TransitionData assigned when the marker is built in updateTimeline.
        onTransitionClick = {
            val data = it.tag as TransitionData
            actionCallback?.onTransitionClick(data)
        }
        gestureDetector = TapDetector(object : TapDetector.TapListener {
            override fun onTap() {
                actionCallback?.onRangeSelected(null)
            }
        })

        scroller = Scroller(context, DecelerateInterpolator())
        layoutRunnable = Runnable { layoutItems() }
        handler = Handler(Looper.getMainLooper())
        // Each tick advances the scroller, rounds the new increment to a multiple of 4 px and
        // resizes the dragged clip by it. It reposts itself every 10 ms until the scroller is
        // done, the drag target is gone or the increment is zero.
        scrollRunnable = object : Runnable {
            override fun run() {
                val hasDelta = scroller.computeScrollOffset()
                val view = dragHelper.targetView
                // Rounds away from zero: currX 37 with scrollOffset 30 gives 7, which becomes 8;
                // an increment of -7 becomes -8.
                val delta = (scroller.currX - scrollOffset).roundToMultipleOf(4)
                if (hasDelta && view != null && delta != 0) {
                    // resizeItem returns the x shift it applied: the offset change for a left
                    // pointer, the width change for a right pointer, otherwise 0.
                    val idx = view.resizeItem(delta)
                    // A negative shift moves every clip and marker right by twice its size;
                    // otherwise the whole container moves left by the shift.
                    if (idx < 0) {
                        (timelineItems).forEach {
                            it.second.x -= idx * 2
                        }
                        (transitionItems).forEach {
                            it.second.x -= idx * 2
                        }
                    } else {
                        x -= idx
                    }
                    scrollOffset = scroller.currX
                    requestLayout()
                    // Clears pending posts before reposting so only one tick is ever queued on
                    // this handler.
                    handler.removeCallbacksAndMessages(null)
                    handler.postDelayed(this, 10)
                } else {
                    // Ends the auto-scroll so the next onDragMove resizes directly again.
                    isIdle = true
                    scroller.forceFinished(true)
                    scrollOffset = 0
                    handler.removeCallbacksAndMessages(null)
                }
            }
        }
    }

    /**
     * Read when markers are built and laid out; it must be true before updateTimeline for markers
     * to exist.
     */
    private var transitionsEnabled = false
    private var videoSelectable = true

    /**
     * While off, a tap on an item no longer selects its range.
     */
    internal fun setVideoSelectable(selectable: Boolean) {
        videoSelectable = selectable
    }

    /**
     * Gives each VideoTimelineView the callback's aspect ratio, or DEFAULT_ASPECT_RATIO when no
     * callback is set.
     */
    private val aspectRatioProvider = object : VideoTimelineView.ActionCallback {
        override fun getAspectRatio(): Float = actionCallback?.aspectRatio ?: DEFAULT_ASPECT_RATIO
    }

    /**
     * Reconciles the clip views with the given ranges and rebuilds the transition markers, then
     * schedules a layout pass.
     */
    internal fun updateTimeline(
        ranges: List<VideoRecordRange>,
        transitionData: List<TransitionData>
    ) {
        // Views whose mediaId is absent from the new ranges are removed from the container.
        val ids = ranges.map { it.mediaId }
        timelineItems
            .filterNot { it.first.mediaId in ids }
            .forEach {
                removeView(it.second)
            }
        // A clip view whose mediaId already exists is kept and given the new range; others are
        // created and added. The list takes the order of ranges.
        timelineItems = ranges.map { r ->
            timelineItems.firstOrNull { it.first.mediaId == r.mediaId }?.copy(first = r)
                ?: run {
                    val view = createTimelineItem(r)
                    addView(view)
                    r to view
                }
        }
        // Markers are not reused: all old ones are removed and new ones are built from
        // transitionData.
        if (transitionsEnabled) {
            transitionItems.forEach {
                removeView(it.second)
            }
            transitionItems = transitionData.map { d ->
                val transitionView = TransitionView(context).apply {
                    id = View.generateViewId()
                    tag = d
                    layoutParams = LayoutParams(transitionSize, transitionSize)
                    background = ContextCompat.getDrawable(context, transitionBackgroundId)
                    setIconSize(transitionIconSize)
                    setIcon(d.effectProvider.iconRes)
                    setThrottledClickListener(AnimationDuration.SHORT, onTransitionClick)
                    // Placed against the clip whose mediaId equals rightRangeId and left
                    // invisible; the next layout pass makes it visible.
                    updateTransitionPosition(this, d, false)
                    this@TimelineVideoContainerView.addView(this)
                }
                d to transitionView
            }
        }
        scheduleLayoutUpdate()
    }

    /**
     * Does not add or remove markers itself; the change applies from the next updateTimeline.
     */
    internal fun setTransitionsEnabled(enabled: Boolean) {
        transitionsEnabled = enabled
    }

    /**
     * Holds the state of one drag gesture. A lastDragX of -1 means no move has been seen yet.
     */
    private inner class DragCallback : TimelineTouchListener.ActionCallback {
        private var lastDragX: Float = -1f
        private var scrollDelta: Int = 0
        private var lastScrollTime = -1L

        /**
         * Turns the resized view back into milliseconds; with scale 0.1, offset 50 px and width
         * 300 px it yields playFromMs 500 and playToMs 3500. Throws if the view has no range tag.
         */
        private fun View.buildRange(): VideoRecordRange {
            val range =
                getViewRange() ?: throw IllegalStateException("Video range is null!")
            val videoTimelineView = findVideoTimelineView(this)
            val newOffset = (videoTimelineView.offset / scale).roundToLong()
            val videoDuration =
                (videoTimelineView.layoutParams.width / scale).roundToLong() + newOffset

            return range.copy(playFromMs = newOffset, playToMs = videoDuration)
        }

        /**
         * Throttled to one change per 30 ms. In the right zone, unless the finger moved left by
         * more than 2 px, the target grows by scrollStep; the left zone mirrors this, and anywhere
         * else the target resets to 0. With scrollStep 20, three calls at x 990 in a 1080 px
         * container give 20, 40, 60.
         */
        private fun autoScroll(x: Float) {
            val now = SystemClock.elapsedRealtime()
            if (now - lastScrollTime < 30) return

            val atRight = x > containerWidth * (1f - edgeZoneRatio)
            val atLeft = x < containerWidth * edgeZoneRatio

            scrollDelta = when {
                atRight && (x - lastDragX) >= -2 -> scrollDelta + scrollStep
                atLeft && (x - lastDragX) <= 2 -> scrollDelta - scrollStep
                else -> 0
            }

            // When the target equals the offset already applied, no new scroll starts and
            // lastScrollTime stays unchanged.
            val dx = scrollDelta - scrollOffset
            if (dx != 0) {
                scroller.forceFinished(true)
                scroller.startScroll(scrollOffset, 0, scrollDelta, 0)
                isIdle = false
                lastScrollTime = now
            }
        }

        override fun onDragStart(targetView: View) {
            targetView.elevation = 10f
            if (targetView is TimelinePointersView) {
                targetView.setPointerActivated(true)
            }
            actionCallback?.onDragStart()
        }

        /**
         * x and y are ignored; deltaX drives both auto-scroll and the resize. lastDragX is not
         * advanced while auto-scroll runs, so the first idle move afterwards resizes by the whole
         * difference since the last idle move.
         */
        override fun onDragMove(targetView: View, x: Float, y: Float, deltaX: Float, deltaY: Float) {
            if (lastDragX == -1f) lastDragX = deltaX
            autoScroll(deltaX)
            if (isIdle) {
                targetView.resizeItem((deltaX - lastDragX).roundToInt())
                lastDragX = deltaX
                requestLayout()
            } else {
                handler.removeCallbacksAndMessages(null)
                handler.post(scrollRunnable)
            }
        }

        /**
         * Resets the drag baseline, deactivates the pointer, reports the rebuilt range and then
         * reports the pixel play position of the dragged edge.
         */
        override fun onDragEnd(targetView: View, itemPosition: Float) {
            lastDragX = -1f

            val view = targetView
            if (view is TimelinePointersView) {
                view.setPointerActivated(false)
            }

            val range = view.buildRange()
            actionCallback?.onRangeDragEnd(range)

            // Example for a right pointer: view x 400, width 200, first clip x 100, lastPosition
            // 50 gives 450; a left pointer gives 400 - 100 - 50 = 250.
            val timelinePosition = timelineItems.firstOrNull()?.second?.x ?: 0f
            val playPosition = when (view.effectDragMode) {
                TimelineEffectsContainerView.EffectDragMode.RIGHT_POINTER -> (
                    view.x + findVideoTimelineView(view).layoutParams.width - timelinePosition - lastPosition
                    ).roundToInt()

                TimelineEffectsContainerView.EffectDragMode.LEFT_POINTER -> (view.x - timelinePosition - lastPosition).roundToInt()
                else -> 0
            }
            actionCallback?.onItemMoved(playPosition)
        }
    }

    /**
     * Builds the nested clip: a VideoTimelineView inside a VideoTimelineContainerView inside a
     * TimelinePointersView. findVideoTimelineView and findTimeLabel walk back down this chain. The
     * width is scale × playback duration, so 4000 ms at 0.05 px/ms gives 200 px.
     */
    private fun createTimelineItem(
        range: VideoRecordRange
    ): TimelinePointersView {
        val videoTimelineView = VideoTimelineView(context).apply {
            id = View.generateViewId()
            layoutParams =
                ViewGroup.LayoutParams(
                    (scale * range.getPlaybackDuration()).roundToInt(),
                    itemHeight
                )
            setBgColor(barColor)
            setCornerRadius(cornerRadius)
            setActionCallback(aspectRatioProvider)
        }
        val timelineContainerView = VideoTimelineContainerView(context).apply {
            layoutParams =
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    itemHeight
                )
            addView(videoTimelineView)
            this.initContent()
            foreground =
                ContextCompat.getDrawable(context, DrawableRes.itemForeground)
        }
        return createItemContainer(timelineContainerView, range)
    }

    /**
     * Wraps the content in a TimelinePointersView with click, drag and long-click handling,
     * centres it vertically and places it from its range.
     */
    private fun createItemContainer(
        videoTimelineContainerView: VideoTimelineContainerView,
        range: VideoRecordRange
    ): TimelinePointersView {
        val container = TimelinePointersView(
            itemLayoutId, secondaryLayoutId, videoTimelineContainerView, context
        ).apply {
            id = View.generateViewId()
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setThrottledClickListener(AnimationDuration.SHORT, onItemClick)
            // Every clip sends its touches to the shared drag helper, which handleItemLongClick
            // attaches to the pressed clip.
            setOnTouchListener(dragHelper)
            setOnLongClickListener(onItemLongClick)

            // The check reads the new container's own layout state. When that state is not ready,
            // centring waits for one layout change, and the listener then removes itself.
            if (isLaidOut && !isLayoutRequested) {
                y = (this@TimelineVideoContainerView.height - itemHeight).toFloat() / 2
            } else {
                addOnLayoutChangeListener(object : OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        v.removeOnLayoutChangeListener(this)
                        y = (this@TimelineVideoContainerView.height - itemHeight).toFloat() /
                            2
                    }
                })
            }
        }
        // Also stores the range tag that buildRange and resizeItem need.
        container.updateItemPosition(range)
        return container
    }

    /**
     * Recurses from the clip wrapper to its content; throws for any view outside the chain built
     * in createTimelineItem.
     */
    private fun findVideoTimelineView(datasetView: View): VideoTimelineView = when (datasetView) {
        is TimelinePointersView -> findVideoTimelineView(datasetView.contentView)
        is VideoTimelineView -> datasetView
        is VideoTimelineContainerView -> datasetView.getVideoTimelineView()
        else -> throw IllegalArgumentException("Not found")
    }

    /**
     * Same walk as findVideoTimelineView, but returns null instead of throwing when no label is
     * found.
     */
    private fun findTimeLabel(datasetView: View): TextView? {
        return when (datasetView) {
            is TimelinePointersView -> findTimeLabel(datasetView.contentView)
            is TextView -> datasetView
            is VideoTimelineContainerView -> datasetView.getTimeLabelText()
            else -> null
        }
    }

    /**
     * The tag under EditorIds.videoRangeTag holds the clip's current range.
     */
    private fun View.getViewRange(): VideoRecordRange? = getTag(EditorIds.videoRangeTag) as? VideoRecordRange

    private fun View.setVideoRange(range: VideoRecordRange) = setTag(EditorIds.videoRangeTag, range)

    /**
     * Sets width, thumbnail parameters, x, selection, label and elevation from the range. Example
     * x: startPosition 100, with earlier clips of 2000 ms and 3000 ms at 0.05 px/ms, gives 100 +
     * 100 + 150 = 350.
     */
    private fun View.updateItemPosition(range: VideoRecordRange) {
        setVideoRange(range)
        val timelineStart = actionCallback?.startPosition ?: 0

        //Offset of current view need to calculate sum of width other video views which placed before viewHolder
        val viewOffset = timelineItems.takeWhile { it.first.mediaId != range.mediaId }
            .sumOf { (scale * it.first.getPlaybackDuration()).roundToInt() }

        val videoContainer = findVideoTimelineView(this).apply {
            updateLayoutParams<ViewGroup.LayoutParams> {
                width = (scale * range.getPlaybackDuration()).roundToInt()
            }
            // Rotation and offset are written only when shouldSetThumbsParamsDirectly is set; the
            // offset is scale × playFromMs, so 1000 ms at 0.05 px/ms gives 50 px.
            if (shouldSetThumbsParamsDirectly) {
                setThumbsRotation(range.rotation)
                offset = scale * range.playFromMs
            }
            // After markThumbsScaled, a zoom from 0.05 to 0.1 draws thumbnails at 2.0; otherwise
            // at 1.0.
            setImageScaleFactor(if (thumbsScaled) scale / previousScale else 1.0)
        }

        x = (timelineStart + viewOffset).toFloat()
        isSelected = range.mediaId == selectedRange?.mediaId
        findTimeLabel(this)?.apply {
            text = actionCallback?.formatDuration(range.getPlaybackDuration())
            // Label visibility is driven only when transitions are on, and then the label shows
            // only on the selected clip.
            if (transitionsEnabled) {
                isVisible = this@updateItemPosition.isSelected
            }
        }
        elevation = if (isSelected) 10f else 2f
    }

    /**
     * Removing and then posting merges several changes in one frame into a single layoutItems run
     * on the UI thread.
     */
    private fun scheduleLayoutUpdate() {
        removeCallbacks(layoutRunnable)
        post(layoutRunnable)
    }

    /**
     * setScale and updateScaleFromMeta call this directly; other changes go through
     * scheduleLayoutUpdate.
     */
    private fun layoutItems() {
        if (scale == 0.0) return

        timelineItems.forEach { item -> item.second.updateItemPosition(item.first) }

        if (transitionsEnabled) {
            updateTransitionElevations()
        }
    }

    /**
     * Applies diffX to the clip width within bounds, updates the label and shifts positions. The
     * lower bound is the callback's durationMs × scale. A left pointer widens when diffX is
     * negative and caps at playToMs × scale; a right pointer caps at (sourceDurationMs -
     * playFromMs) × scale. Other modes keep the current width.
     */
    private fun View.resizeItem(diffX: Int): Int {
        val range =
            getViewRange() ?: throw IllegalStateException("Video range is null!")
        val videoTimelineView = findVideoTimelineView(this)
        val actualWidth = videoTimelineView.layoutParams.width
        val minWidth = ((actionCallback?.durationMs ?: 0L) * scale).toInt()

        val targetWidth: Int = when (effectDragMode) {
            TimelineEffectsContainerView.EffectDragMode.LEFT_POINTER -> {
                val maxLeftSpread: Int =
                    (range.playToMs * scale).toInt().coerceAtLeast(minWidth)

                (videoTimelineView.layoutParams.width + -1 * diffX).coerceIn(
                    minWidth,
                    maxLeftSpread
                )
            }

            // Example: scale 0.1, sourceDurationMs 10000 and playFromMs 2000 cap the width at 800
            // px, so width 500 with diffX +400 becomes 800.
            TimelineEffectsContainerView.EffectDragMode.RIGHT_POINTER -> {
                val maxRightSpread: Int =
                    (scale * (range.sourceDurationMs - range.playFromMs)).toInt()

                (videoTimelineView.layoutParams.width + diffX).coerceIn(
                    minWidth,
                    maxRightSpread.coerceAtLeast(minWidth)
                )
            }

            else -> videoTimelineView.width
        }

        videoTimelineView.updateLayoutParams<ViewGroup.LayoutParams> {
            width = targetWidth
        }
        // The label follows the new width; 800 px at 0.1 px/ms reads 8000 ms.
        val newDuration = (targetWidth / scale).toLong()
        findTimeLabel(this)?.text = actionCallback?.formatDuration(newDuration)

        // Returns the shift for scrollRunnable. A left pointer moves the thumbnail offset by
        // diffX, clamped to 0..(cap - minWidth). The applied change then moves this clip, the
        // earlier clips and the markers after the one whose right clip is this one. Offset 100
        // with diffX -30 gives 70 and returns -30.
        return when (effectDragMode) {
            TimelineEffectsContainerView.EffectDragMode.LEFT_POINTER -> {
                val maxLeftSpread: Int =
                    (range.playToMs * scale).toInt()
                        .coerceAtLeast(minWidth) - minWidth

                val oldOffset = videoTimelineView.offset
                videoTimelineView.offset += diffX
                videoTimelineView.offset =
                    videoTimelineView.offset.coerceIn(
                        0.toDouble(),
                        maxLeftSpread.toDouble()
                    )
                val offsetDelta: Int = (videoTimelineView.offset - oldOffset).toInt()
                x += offsetDelta
                (timelineItems.takeWhile { it.first.mediaId != range.mediaId }).forEach { item ->
                    item.second.x += offsetDelta
                }
                (transitionItems.drop(
                    transitionItems.indexOfFirst {
                        // If no marker has this clip on its right, indexOfFirst gives -1, nothing
                        // is dropped and every marker shifts.
                        it.first.rightRangeId == range.mediaId
                    } + 1
                )).forEach { item ->
                    item.second.x += offsetDelta
                }
                offsetDelta
            }

            // diff is the new width minus the old. Earlier clips and markers up to this clip's
            // marker move by diff/2, later ones by 3·diff/2, the container by diff/4 and this clip
            // by diff/2. A diff of 40 gives 20, 60, 10 and 20.
            TimelineEffectsContainerView.EffectDragMode.RIGHT_POINTER -> {
                val origin = actualWidth
                val diff = targetWidth - origin
                (timelineItems.takeWhile { it.first.mediaId != range.mediaId }).forEach { item ->
                    item.second.x += (diff / 2f)
                }
                (timelineItems.takeLastWhile { it.first.mediaId != range.mediaId }).forEach { item ->
                    item.second.x += (diff * 3 / 2f)
                }
                (transitionItems.take(
                    transitionItems.indexOfFirst {
                        it.first.rightRangeId == range.mediaId
                    } + 1
                )).forEach { item ->
                    item.second.x += (diff / 2f)
                }
                (transitionItems.takeLastWhile { it.first.rightRangeId != range.mediaId }).forEach { item ->
                    item.second.x += (diff * 3 / 2f)
                }
                this@TimelineVideoContainerView.x += diff / 4f
                this@resizeItem.x += diff / 2f
                diff
            }

            else -> 0
        }
    }

    /**
     * Centres the marker horizontally on the left edge of the clip that follows it and vertically
     * on that clip; isActivated mirrors isAvailable. If no clip matches, the position stays
     * unchanged, but visibility is still applied: shown when preserveVisibility is true, hidden
     * when false.
     */
    private fun updateTransitionPosition(transitionView: TransitionView, data: TransitionData, preserveVisibility: Boolean) {
        val item = timelineItems.firstOrNull { it.second.getViewRange()?.mediaId == data.rightRangeId }?.second
        item?.let {
            transitionView.apply {
                x = it.x - width / 2
                y = it.y + (it.height - height) / 2
                isActivated = data.isAvailable
            }
        }
        transitionView.isInvisible = !preserveVisibility
    }

    /**
     * Repositions every marker, shows it, and sets elevations starting at 8. Each time a marker's
     * x falls inside the previous marker's span, the value drops by 4 / count but never below 4.
     * It never rises again, so later markers keep the lowered value. With no markers the float
     * division gives Infinity, but the loop never runs.
     */
    private fun updateTransitionElevations() {
        var max = 8f
        val min = 4f
        val step = (max - min) / transitionItems.size
        var previous = 0f..0f
        transitionItems.forEach {
            val view = it.second
            updateTransitionPosition(it.second, it.first, true)
            view.applyElevation(previous) { overlaps ->
                if (overlaps) {
                    max = maxOf(max - step, min)
                }
                max
            }
            previous = view.x..(view.x + view.width)
        }
    }

    /**
     * A marker overlaps when its left x lies inside the span of the marker before it.
     */
    private fun View.applyElevation(
        previous: ClosedFloatingPointRange<Float>,
        computeElevation: (Boolean) -> Float
    ) {
        elevation = computeElevation(previous.contains(x))
    }

    /**
     * A null drag mode is treated as EFFECT, which reports onRangeClick instead of dragging. Any
     * other mode attaches the drag helper with a fresh scroll offset. Returning false leaves the
     * long click unconsumed.
     */
    private fun handleItemLongClick(view: View): Boolean {
        val range = view.getViewRange() ?: return false
        // Start the drag and drop operation
        val previous = view.effectDragMode
        view.effectDragMode = previous ?: TimelineEffectsContainerView.EffectDragMode.EFFECT
        if (view.effectDragMode != TimelineEffectsContainerView.EffectDragMode.EFFECT) {
            scrollOffset = 0
            dragHelper.attachTo(view)
        } else {
            actionCallback?.onRangeClick(range)
        }
        return false
    }

    /**
     * Returns false so the event still reaches normal view handling after the tap detector sees
     * it.
     */
    private fun handleTouch(
        @Suppress("UNUSED_PARAMETER") view: View,
        action: MotionEvent
    ): Boolean {
        gestureDetector.onTouchEvent(action)
        return false
    }

    /**
     * Rounds away from zero to the next multiple: 7 gives 8, -7 gives -8, 8 stays 8. A divisor of
     * 0 returns the value unchanged.
     */
    private fun Int.roundToMultipleOf(other: Int): Int {
        if (other == 0) {
            return this
        }

        val remainder = abs(this) % other
        return if (remainder == 0) {
            this
        } else {
            (abs(this) + other - remainder) * sign(this.toFloat()).toInt()
        }
    }

    internal fun hasDraggedItem(): Boolean {
        return dragHelper.targetView != null
    }

    /**
     * numImagesPerScreen is containerWidth / imageWidth, so 1080 / 100 = 10.8; scale is the zoom
     * relative to baseScale. Both onSizeChanged and the thumb metadata must have run first.
     */
    internal fun notifyThumbParams() {
        actionCallback?.onThumbParamsChanged(
            ThumbParams(
                imageWidth,
                itemHeight,
                containerWidth.toDouble() / imageWidth,
                scale / baseScale
            )
        )
    }

    /**
     * Takes effect at the next updateItemPosition through setImageScaleFactor.
     */
    internal fun markThumbsScaled() {
        thumbsScaled = true
    }

    /**
     * Outside a drag, the container scrolls by setting its x to -currentPosition on every draw.
     * During a drag, scrollRunnable and resizeItem move x themselves.
     */
    override fun dispatchDraw(canvas: Canvas) {
        if (dragHelper.targetView == null) {
            val currentPos = actionCallback?.currentPosition ?: 0
            x = -currentPos.toFloat()
            lastPosition = currentPos
        }
        super.dispatchDraw(canvas)
    }

    /**
     * Reports every event as handled, so this container keeps receiving the rest of each gesture
     * it gets.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        super.dispatchTouchEvent(ev)
        return true
    }

    /**
     * For the clip being dragged, the live layout width counts instead of the range duration, so
     * the sum follows an unfinished resize.
     */
    val imageAreaRange: Int
        /**
         * Calculates the total width of this view's children with no regard to the visible view on the screen
         *
         * @return Returns summary width of images area
         */
        get() {
            return timelineItems.sumOf { item ->
                val target = dragHelper.targetView
                if (target != null && item.second.id == target.id) {
                    findVideoTimelineView(item.second).layoutParams.width
                } else (scale * item.first.getPlaybackDuration()).roundToInt()
            }
        }

    /**
     * Never intercepts, so clips always receive touches before onTouchEvent runs here.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (dragHelper.hasTarget()) {
            super.onInterceptTouchEvent(event)
        }
        return false
    }

    /**
     * Width is the rightmost child edge (x + measured width, rounded up) plus startPosition, but
     * at least the screen width. Children ending at 2500.2 with start 100 give 2601;
     * containerWidth stays capped at a 1080 px screen.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val itemWidth = children
            .map { it.measuredWidth + it.x }.map { ceil(it).toInt() }.maxOrNull() ?: MeasureSpec.getSize(widthMeasureSpec)
        val desiredWidth = itemWidth + (actionCallback?.startPosition ?: 0)
        val parentWidth = context.resources.displayMetrics.widthPixels
        val finalWidth = desiredWidth.coerceAtLeast(parentWidth)
        val desiredHeight = MeasureSpec.getSize(heightMeasureSpec).coerceAtLeast(itemHeight)
        setMeasuredDimension(finalWidth, desiredHeight)
        containerWidth = finalWidth.coerceAtMost(parentWidth)
    }

    /**
     * Runs its body only once, while imageWidth is 0. The thumbnail width is itemHeight × aspect
     * ratio: 80 × 1.25 = 100, so a 1080 px container holds 10.8 thumbnails. The zoom reported is 1
     * before any metadata.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (imageWidth != 0) {
            return
        }

        val aspectRatio = actionCallback?.aspectRatio ?: DEFAULT_ASPECT_RATIO
        val thumbWidth = (itemHeight * aspectRatio).roundToInt()
        imageWidth = thumbWidth
        val oldScale = if (baseScale == 0.0) 1.0 else (scale / baseScale)
        val actualImages = containerWidth / thumbWidth.toDouble()
        actionCallback?.onThumbParamsChanged(ThumbParams(thumbWidth, itemHeight, actualImages, oldScale))

        timelineItems.forEach {
            it.second.y = (height - itemHeight).toFloat() / 2
        }
    }

    /**
     * The container consumes touches only while a clip is being dragged.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return dragHelper.hasTarget()
    }

    /**
     * Sets scale of item.
     *
     * @param scaleRatio The ratio between default scale of zero bound item and desired scale
     */
    internal fun setScale(scaleRatio: Float) {
        scale = scaleRatio * baseScale
        actionCallback?.onScaleChanged(scale)
        layoutItems()
    }

    /**
     * Looks thumbnails up by mediaId; a clip with no entry gets an empty list.
     */
    internal fun setThumbs(data: Map<ParcelUuid, List<Bitmap>>) {
        timelineItems.forEach {
            val view = findVideoTimelineView(it.second)
            view.setThumbs(data[it.first.mediaId] ?: emptyList())
        }
    }

    /**
     * Recomputes baseScale and keeps the current zoom ratio. A 1080 px container over 10800 ms
     * gives 0.1; if the old base was 0.05 and scale 0.1, the new scale is 0.2. previousScale is
     * reset to match.
     */
    private fun updateScaleFromMeta(meta: ThumbCollectorThread.ResultVideoThumbsMeta) {
        val screenDurationMs = TimeUtils.usToMs(meta.durationScreenScaleMicroSec)
        val oldBaseScale = baseScale
        baseScale = containerWidth.toDouble() / screenDurationMs
        scale = if (oldBaseScale != 0.0) scale * (baseScale / oldBaseScale) else baseScale
        previousScale = scale
        thumbsScaled = false
        actionCallback?.onScaleChanged(scale)
        layoutItems()
    }

    /**
     * Waits for a layout pass when needed, because baseScale depends on the containerWidth that
     * onMeasure sets.
     */
    internal fun setThumbsMeta(meta: ThumbCollectorThread.ResultVideoThumbsMeta) {
        if (isLaidOut && !isLayoutRequested) {
            updateScaleFromMeta(meta)
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    updateScaleFromMeta(meta)
                }
            })
        }
    }

    /**
     * No changes can be applied to this view if no action callback was set
     */
    internal interface ActionCallback {
        /**
         * Multiplied by scale to give the smallest width a clip may be resized to.
         */
        val durationMs: Long
        val aspectRatio: Float
        /**
         * Pixel inset added to every clip's x and to the measured width.
         */
        val startPosition: Int
        /**
         * The container is drawn at x = -currentPosition outside drags.
         */
        val currentPosition: Int
        fun formatDuration(durationMs: Long): String
        fun onScaleChanged(scale: Double)
        /**
         * Receives the pixel position of the dragged edge, relative to the first clip and
         * lastPosition.
         */
        fun onItemMoved(position: Int)
        fun onRangeSelected(selected: VideoRecordRange?)
        fun onRangeClick(range: VideoRecordRange)
        fun onRangeDragEnd(range: VideoRecordRange)
        fun onDragStart()
        fun onTransitionClick(transition: TransitionData)
        fun onThumbParamsChanged(params: ThumbParams)
    }

    /**
     * Parameters for loading thumbnails
     *
     * @property imageWidth Width of one thumbnail
     * @property imageHeight Height of one thumbnail
     * @property numImagesPerScreen A number of thumbnails per screen
     * @property scale Zoom level
     */
    internal data class ThumbParams(
        val imageWidth: Int,
        val imageHeight: Int,
        val numImagesPerScreen: Double,
        val scale: Double
    )

    companion object {
        /**
         * Thumbnail aspect ratio used when no callback is set.
         */
        private const val DEFAULT_ASPECT_RATIO = 1.25f
        /**
         * Edge zone share used when the attribute is not set.
         */
        private const val DEFAULT_EDGE_ZONE_RATIO = 0.1f
    }
}
