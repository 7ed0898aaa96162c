/*
 * Lays out timed effects as child views on horizontal rows stacked vertically, scrolls those rows
 * vertically, and lets the user drag an effect to another place or row, or resize it by its edge
 * pointers. Model data enters through setEffectsInfo, setSelectedEffect and setTimeMsPerPixel, and
 * performUpdate matches child views to items by uuid. Pixel positions come from millisecond values
 * times timeMsPerPixel, plus the host's start position. A long click attaches a child to the
 * shared TimelineTouchListener, whose DragListener moves or resizes it, auto-scrolls and reports
 * back through ActionCallback. Touches outside a drag scroll the rows with a Scroller, and each
 * dispatchDraw shifts the whole container by the playback position.
 */
package com.fenriro.sdk.veui.ui.widget.timeline

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.SystemClock
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.Scroller
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.children
import app.ui.AnimationDuration
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.FenneNor
import app.editor.TimelineItemRenderer
import effects.music.MusicTimelineItem
import app.extensions.setThrottledClickListener
import app.timeline.gesture.FlingListener
import app.timeline.gesture.TimelinePointersView
import app.timeline.gesture.TimelineTouchListener
import app.timeline.gesture.effectDragMode
import res.Dimens
import res.DrawableRes
import res.EditorIds
import res.Styleable
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Each child is an effect view tagged with its MusicTimelineItem, and that tag is the only link
 * between a view and the model, so removal, rebinding and selection all go through getEffectTag.
 */
internal class TimelineEffectsContainerView @JvmOverloads constructor(
    context: Context, attr: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attr, defStyle) {

    /**
     * Must be assigned before the first update that runs with a nonzero scale, because
     * createItemView and bindItem are called on it without a check.
     */
    lateinit var timelineViewProvider: TimelineItemRenderer

    /**
     * Almost every call on it is null-safe with a fallback: start position 0 and, in clamping, end
     * position 0, but Int.MAX_VALUE as the right boundary in right-side resizing.
     */
    var actionCallback: ActionCallback? = null

    /**
     * A changed value rebuilds the row offsets and requests layout, and an equal value does
     * nothing; going from 1 to 3 gives offsets for keys 0, 1 and 2.
     */
    var timelineCount: Int = 1
        set(value) {
            val lastTimelineCount = field
            field = value
            if (lastTimelineCount != value) {
                timelinePositions = createTimelinePositions(value)
                requestLayout()
            }
        }

    /**
     * Caps the measured height: with 8 rows and a value of 5, the view is as tall as 5 rows and
     * the other 3 are reached by vertical scrolling.
     */
    var maxVisibleTimelineCount: Int = 5
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }

    // Top Y of every timeline row, keyed by the row index
    private var timelinePositions: Map<Int, Float> = createTimelinePositions(1)

    /**
     * Replaced as a whole by setEffectsInfo; handleTimedEffects then removes, rebinds or creates
     * child views to match it.
     */
    private var effects: List<MusicTimelineItem> = emptyList()

    /**
     * Compared by uuid in updateEffectView, so a copy of the selected item still marks its view as
     * selected.
     */
    private var selectedEffect: MusicTimelineItem? = null

    /**
     * Durations in ms are multiplied by it to get pixels and pixel widths are divided by it to get
     * ms; 0 means no scale yet, and performUpdate then skips laying out effects.
     */
    private var timeMsPerPixel = 0.0

    /**
     * Bringing the view to front lets an overlapping effect draw on top once clicked; views
     * without an effect tag are only raised and not reported.
     */
    private val pressCallback: ((View) -> Unit) = {
        it.bringToFront()
        val timedEffect = getEffectTag(it)
        if (timedEffect != null) {
            actionCallback?.onEffectSelected(timedEffect)
        }
    }
    /**
     * Arms dragging: keeps any drag mode already set on the view, otherwise uses EFFECT, then
     * attaches the shared touch listener to it; returning false reports the long click as not
     * handled.
     */
    private val longClickListener = OnLongClickListener {
        val timedEffect = getEffectTag(it)
        if (timedEffect != null) {
            var effectDragMode = it.effectDragMode
            if (effectDragMode == null) {
                effectDragMode = EffectDragMode.EFFECT
            }
            it.effectDragMode = effectDragMode
            touchListener.attachTo(it)
        }
        false
    }

    /**
     * Window-space rectangle of this view, rebuilt in onMeasure, with its right edge clamped to
     * the smaller of content width and screen width; used for edge auto-scroll and for the
     * above/below checks.
     */
    private val visibleBounds = Rect()

    /**
     * Playback position at the previous dispatchDraw; the difference to the current one moves or
     * resizes the dragged view.
     */
    private var lastPosition = 0

    /**
     * One instance serves every effect view; its target is the single view attached by the last
     * long click, and while it has one the container leaves touches to it.
     */
    private val touchListener = TimelineTouchListener(DragListener())

    /**
     * Held as one instance so removeCallbacks in scheduleUpdate can cancel the pending post.
     */
    private val updateRunnable = Runnable { performUpdate() }

    /**
     * Created at the end of init, so it exists before any touch arrives.
     */
    private lateinit var detector: GestureDetector

    /**
     * Raw Y of the previous event; onTouchEvent scrolls by the change since then.
     */
    private var lastTouchY = 0f
    /**
     * Drives both fling and the one-row steps from handleVerticalScroll; it is advanced in
     * dispatchDraw.
     */
    private val scroller = Scroller(context, DecelerateInterpolator())
    private var scrollFinished = true
    /**
     * Raw Y at ACTION_DOWN, compared with later moves for the 10 px scroll threshold.
     */
    private var touchStartY = 0f
    /**
     * Set once the intercepted gesture counts as a vertical scroll; from then on the container
     * takes the touches.
     */
    private var isScrolling = false

    /*Attributes start*/
    private val timelineHeight: Int
    /**
     * Vertical gap between rows, used both in row offsets and in the container height.
     */
    private val timelineSpacing: Int
    private val defaultColor: Int
    /**
     * Alpha for the tint during a drag; like effectAlpha it is clamped to 0..255 so any XML value
     * gives a valid alpha.
     */
    private val dropAlpha: Int
    private val effectAlpha: Int
    /**
     * Inner padding applied on all four sides of each new effect view.
     */
    private val effectPadding: Int

    // Пропорция задающая расстояние от левого и правого края, на котором начнется скрол
    private val edgeScrollRatio: Float

    /**
     * Step added to the horizontal auto-scroll amount on each edge tick, so scrolling speeds up
     * while the finger stays at the edge.
     */
    private val pointerWidth: Int
    private val leftPointerResId: Int
    private val rightPointerResId: Int

    init {
        // Each styled array is recycled right after its values are read, as TypedArray requires.
        val typedArray = context.obtainStyledAttributes(attr, Styleable.TimelineEffectsContainerView)
        timelineHeight = typedArray.getDimensionPixelSize(
            Styleable.TimelineEffectsContainerView_timeline_height,
            context.resources.getDimensionPixelSize(Dimens.veuiTimelineHeight)
        )
        timelineSpacing = typedArray.getDimensionPixelSize(
            Styleable.TimelineEffectsContainerView_timeline_layout_margin,
            context.resources.getDimensionPixelSize(Dimens.veuiTimelineLayoutMargin)
        )
        defaultColor = typedArray.getColor(
            Styleable.TimelineEffectsContainerView_container_color,
            Color.GRAY
        )
        dropAlpha = typedArray.getInteger(
            Styleable.TimelineEffectsContainerView_drop_timeline_color_alpha,
            100
        ).coerceIn(0..255)
        effectAlpha = typedArray.getInteger(
            Styleable.TimelineEffectsContainerView_container_color_alpha,
            200
        ).coerceIn(0..255)
        effectPadding = typedArray.getDimensionPixelSize(
            Styleable.TimelineEffectsContainerView_effect_padding,
            context.resources.getDimensionPixelSize(Dimens.veuiTimelineEffectPadding)
        )
        typedArray.recycle()

        // A second styleable supplies the edge-scroll and pointer attributes.
        val typedArray2 = context.obtainStyledAttributes(attr, Styleable.TimelineContainerView)
        // Clamped to 0..1; with 0.1 the outer 10% of the visible width on each side starts
        // horizontal auto-scroll.
        edgeScrollRatio = typedArray2.getFloat(Styleable.TimelineContainerView_edgeScrollRatio, 0.1f).coerceIn(0f, 1f)
        pointerWidth = typedArray2.getDimensionPixelOffset(
            Styleable.TimelineContainerView_pointer_width,
            context.resources.getDimensionPixelSize(Dimens.veuiEffectTimelinePointerWidth)
        )
        leftPointerResId = typedArray2.getResourceId(
            Styleable.TimelineContainerView_left_pointer_image,
            DrawableRes.veui_pointer_left
        )
        rightPointerResId = typedArray2.getResourceId(
            Styleable.TimelineContainerView_right_pointer_image,
            DrawableRes.veui_pointer_right
        )
        typedArray2.recycle()
        initGestureDetector()
    }

    /**
     * The update is posted rather than run, so child views reflect the new list only on a later
     * pass of the main loop.
     */
    fun setEffectsInfo(info: List<MusicTimelineItem>) {
        effects = info
        scheduleUpdate()
    }

    fun setSelectedEffect(effect: MusicTimelineItem?) {
        selectedEffect = effect
        scheduleUpdate()
    }

    /**
     * Runs the update at once instead of posting it, so a zoom change rescales every effect before
     * the next frame; a pending posted update still runs later.
     */
    fun setTimeMsPerPixel(timeMsPerPixel: Double) {
        this.timeMsPerPixel = timeMsPerPixel
        updateRunnable.run()
    }

    /**
     * Row i starts at i * (height + spacing) + paddingTop; with height 48, spacing 8 and padding
     * 4, row 2 starts at 96 + 16 + 4 = 116.
     */
    private fun createTimelinePositions(totalCount: Int): Map<Int, Float> {
        return (0 until totalCount).map {
            it to (it.toFloat() * timelineHeight + timelineSpacing * it + paddingTop)
        }.toMap()
    }

    /**
     * Rows plus the gaps between them, plus margins and padding; 3 rows of 48 with spacing 8 and
     * no margins or padding give 144 + 16 = 160, and 0 rows give 0.
     */
    private fun getContainerHeight(timelineCount: Int): Int {
        if (timelineCount == 0) return 0
        val marginParams = layoutParams as? ViewGroup.MarginLayoutParams
        return timelineHeight * timelineCount + timelineSpacing * (timelineCount - 1) +
            (marginParams?.bottomMargin ?: 0) + (marginParams?.topMargin ?: 0) + paddingBottom + paddingTop
    }

    /**
     * Full content height minus the current view height, the top limit for scrollY in fling, drag
     * and edge scrolling.
     */
    private fun getMaxScrollY(): Int {
        return computeVerticalScrollRange() - computeVerticalScrollExtent()
    }

    /**
     * Width is the farthest right edge of any child (measured width plus x), or the spec size when
     * there are no children; height is the smaller of all rows and the visible cap.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val timelineActualHeight = getContainerHeight(timelineCount)
        val contentWidth = children.map {
            (it.measuredWidth + it.x).roundToInt()
        }.maxOrNull() ?: MeasureSpec.getSize(widthMeasureSpec)

        setMeasuredDimension(
            contentWidth,
            minOf(timelineActualHeight, getContainerHeight(maxVisibleTimelineCount))
        )

        // Recomputed on every measure; onDragMove requests layout on each move, so the bounds stay
        // current during a drag.
        getGlobalVisibleRect(visibleBounds)
        visibleBounds.right = minOf(contentWidth, context.resources.displayMetrics.widthPixels)
    }

    private fun initGestureDetector() {
        detector = GestureDetector(context, object : FlingListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
                // Vertical-only fling from the current scrollY, with the velocity negated to turn
                // finger direction into scroll direction, bounded between 0 and the maximum
                // scroll.
                scroller.fling(0, scrollY, 0, -velocityY.roundToInt(), 0, 0, 0, getMaxScrollY())
                scrollFinished = false
                return true
            }
        })
    }

    /**
     * Each frame, the dragged view is compensated first, then the container moves left by the
     * playback position, so its content scrolls with playback while the dragged view stays under
     * the finger.
     */
    override fun dispatchDraw(canvas: Canvas) {
        val currentPosition = actionCallback?.getCurrentPosition() ?: 0
        touchListener.targetView?.let { animatingView ->
            handleAnimation(animatingView, currentPosition, lastPosition)
        }
        x = -currentPosition.toFloat()
        lastPosition = currentPosition

        // computeScrollOffset advances the scroller; its value is clamped so fling or step
        // scrolling cannot leave the content range.
        if (scroller.computeScrollOffset()) {
            scrollY = scroller.currY.coerceIn(0, getMaxScrollY())
        } else if (!scrollFinished) {
            scrollFinished = true
        }
        super.dispatchDraw(canvas)
    }

    /**
     * Always reports the event as handled, so the container keeps getting the rest of a gesture
     * even when no child takes ACTION_DOWN.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        super.dispatchTouchEvent(ev)
        return true
    }

    /**
     * While a drag target exists, events go to the children; otherwise DOWN stops any fling and
     * records the start, a move beyond 10 px starts scrolling and steals the gesture, and UP after
     * a scroll is stolen too so no child sees it as a click.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (touchListener.hasTarget()) {
            super.onInterceptTouchEvent(event)
            return false
        }

        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                scroller.forceFinished(true)
                isScrolling = false
                touchStartY = event.rawY
                lastTouchY = event.rawY
                false
            }

            MotionEvent.ACTION_UP -> {
                if (isScrolling) {
                    isScrolling = false
                    return true
                }
                false
            }

            MotionEvent.ACTION_MOVE -> {
                // The threshold is 10 raw pixels, not scaled by density.
                if (abs(event.rawY - touchStartY) > 10) {
                    isScrolling = true
                    return true
                }
                false
            }

            else -> false
        }
    }

    /**
     * During a drag the event is only consumed; otherwise it feeds the fling detector and, while
     * scrolling, moves content with the finger.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (touchListener.hasTarget()) {
            return true
        }
        detector.onTouchEvent(event)

        if (event.actionMasked == MotionEvent.ACTION_MOVE && isScrolling) {
            // Moving the finger down scrolls content up: scrollY 100 with a 30 px downward move
            // becomes 70, clamped to 0..max scroll.
            scrollY = (scrollY - (event.rawY - lastTouchY).roundToInt()).coerceIn(0, getMaxScrollY())
        }
        lastTouchY = event.rawY
        // Returns false until the scroll threshold is passed, so an ordinary tap is not claimed
        // here.
        return isScrolling
    }

    /**
     * Range is the height of all rows and extent the view height, so canScrollVertically tells
     * whether rows are hidden above or below.
     */
    override fun computeVerticalScrollRange() = getContainerHeight(timelineCount)

    override fun computeVerticalScrollExtent() = height

    /**
     * Every scrollY change, from finger, fling or step scroll, reports the new scroll bounds to
     * the host.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        notifyScrollBounds()
    }

    private fun notifyScrollBounds() {
        val canScrollUp = canScrollVertically(-1)
        val canScrollDown = canScrollVertically(1)
        actionCallback?.onScrollBoundsChanged(
            canScrollUp,
            canScrollDown
        )
    }

    /**
     * Removing before posting means several setter calls in one frame lead to one update.
     */
    private fun scheduleUpdate() {
        removeCallbacks(updateRunnable)
        post(updateRunnable)
    }

    /**
     * Scroll bounds are reported even when no scale is set yet.
     */
    private fun performUpdate() {
        if (timeMsPerPixel != 0.0) {
            handleTimedEffects()
        }
        notifyScrollBounds()
    }

    /**
     * Two passes: first remove views whose uuid is no longer in the list, then rebind and
     * reposition the view for each item or create one; duplicate uuids in the list end up sharing
     * one view.
     */
    private fun handleTimedEffects() {
        // Iterate over a snapshot because views are removed on the way
        children.toList().forEach { view ->
            val matchingEffect = getEffectTag(view)
            if (matchingEffect == null) {
                return@forEach
            }
            if (!effects.map { it.uuid }.contains(matchingEffect.uuid)) {
                removeView(view)
            }
        }

        effects.forEach { effect ->
            val currentView = children.find { getEffectTag(it)?.uuid == effect.uuid }
            if (currentView != null) {
                // The old tag is passed as the previous item before updateEffectView overwrites it
                // with the new one.
                getEffectTag(currentView)?.let {
                    timelineViewProvider.bindItem(
                        unwrapEffectView(currentView),
                        effect,
                        it,
                        timeMsPerPixel
                    )
                }
                updateEffectView(currentView, effect)
            } else {
                addView(createEffectView(effect))
            }
        }
    }

    /**
     * Height is fixed to one row; width comes from the provider's layout params when positive,
     * else WRAP_CONTENT, and updateEffectView then sets it from the duration.
     */
    private fun createEffectView(timedEffect: MusicTimelineItem): View {
        var newEffectView = timelineViewProvider.createItemView(context, timedEffect, timeMsPerPixel)
        val width = if (newEffectView.layoutParams?.width?.takeIf { it > 0 } == null) {
            ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            newEffectView.layoutParams.width
        }

        newEffectView.layoutParams = ViewGroup.LayoutParams(width, timelineHeight)
        newEffectView.setBackgroundResource(timelineViewProvider.getItemWidth(newEffectView))
        val color =
            timelineViewProvider.blendAlpha(newEffectView, this.effectAlpha)
        newEffectView.tintColor(color)
        // The tint color is stored on the inner view before any wrapping, which is where getRowTag
        // reads it back to restore the color after a drag.
        newEffectView.setTag(EditorIds.veui_effects_timeline_item_color_tag, color)
        newEffectView.setPadding(effectPadding, effectPadding, effectPadding, effectPadding)

        newEffectView = prepareEffectView(newEffectView, timedEffect)
        return newEffectView
    }

    /**
     * When the host enables pointers the view is wrapped in a TimelinePointersView; listeners and
     * the tag go on the outer view, while width changes go to the inner one via unwrapEffectView.
     */
    private fun prepareEffectView(effectView: View, timedEffect: MusicTimelineItem): View {
        var newEffectView = effectView
        if (actionCallback?.isPointerEnabled() == true) {
            newEffectView = TimelinePointersView(leftPointerResId, rightPointerResId, newEffectView, context)
            newEffectView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        newEffectView.setThrottledClickListener(AnimationDuration.SHORT, pressCallback)
        newEffectView.setOnTouchListener(touchListener)

        newEffectView.setOnLongClickListener(longClickListener)
        updateEffectView(newEffectView, timedEffect)
        return newEffectView
    }

    /**
     * Gives the view that holds the effect's width, whether or not it is wrapped with pointers.
     */
    private fun unwrapEffectView(view: View) = if (view is TimelinePointersView) view.contentView else view

    private fun getLeftPointerOf(view: View): View? = (view as? TimelinePointersView)?.leftPointer

    /**
     * True when no further downward scroll is possible and the finger is below the visible
     * rectangle, the condition for dropping into a new bottom row.
     */
    private fun isBottomVisible(fingerY: Float): Boolean {
        return !canScrollVertically(1) && fingerY > visibleBounds.bottom
    }

    /**
     * Mirror of isBottomVisible for the top edge, used for a new top row.
     */
    private fun isAboveVisible(fingerY: Float): Boolean {
        return !canScrollVertically(-1) && fingerY < visibleBounds.top
    }

    /**
     * Picks the row whose top is closest to the given Y; 0 when there are no rows.
     */
    private fun getNearestTimelineIndex(currentY: Float): Int {
        return timelinePositions.minByOrNull { abs(currentY - it.value) }?.key ?: 0
    }

    /**
     * An allowed drop keeps the effect's own color with drop alpha, a refused one uses
     * defaultColor; with dropAlpha 100, 0xFF3366CC becomes 0x643366CC.
     */
    private fun getDragColor(sourceColor: Int, allowForDrop: Boolean): Int {
        return if (allowForDrop) {
            ColorUtils.setAlphaComponent(sourceColor, dropAlpha)
        } else {
            ColorUtils.setAlphaComponent(defaultColor, dropAlpha)
        }
    }

    // Keeps the dragged view in place while the timeline itself scrolls
    private fun handleAnimation(view: View, currentPosition: Int, lastPosition: Int) {
        // When playback moves from 500 to 520 the container's x goes from -500 to -520, so an
        // EFFECT drag adds 20 to the view's x to keep it in place; pointer drags resize by the
        // same delta instead.
        when (view.effectDragMode) {
            EffectDragMode.EFFECT -> {
                view.x = clampPositionToTimeline(view.x + currentPosition - lastPosition)
            }

            EffectDragMode.RIGHT_POINTER -> view.updateEffectViewSize(currentPosition - lastPosition)
            EffectDragMode.LEFT_POINTER -> view.updateEffectViewLeftSide(currentPosition - lastPosition)
            null -> {}
        }
    }

    /**
     * Keeps the right edge fixed: width 200 at x 300 with delta 20 gives width 180 and x 320; the
     * new width is applied only when the clamped x actually changes.
     */
    private fun View.updateEffectViewLeftSide(deltaX: Int) {
        val view = unwrapEffectView(this)
        val layoutParams = view.layoutParams
        val newWidth = calculateNewEffectWidth(layoutParams.width - deltaX, true)
        val newX = clampPositionToTimeline(x + layoutParams.width - newWidth)

        if (x != newX) {
            x = newX
            layoutParams.width = newWidth
        }
        view.layoutParams = layoutParams
    }

    /**
     * Right-side resize keeps x and only sets the clamped width on the inner view.
     */
    private fun View.updateEffectViewSize(deltaX: Int) {
        val view = unwrapEffectView(this)
        val layoutParams = view.layoutParams
        val newWidth = calculateNewEffectWidth(layoutParams.width + deltaX, false)
        layoutParams.width = newWidth
        view.layoutParams = layoutParams
    }

    // Limits the width between the minimal duration and the neighbour effect or timeline edge
    private fun View.calculateNewEffectWidth(proposedWidth: Int, isLeftResize: Boolean): Int {
        val overlappingViews = children.filter { it != this }.filter { it.y == y }
        val minAvailableWidth = ((actionCallback?.getTimelinePlayerTotalWidthMs() ?: 0L) * timeMsPerPixel).roundToInt()
        if (isLeftResize) {
            val leftView = overlappingViews.filter { it.x <= x }.maxByOrNull { it.x }
            val startX = if (leftView != null) {
                leftView.x.roundToInt() + unwrapEffectView(leftView).width
            } else {
                actionCallback?.getStartPosition() ?: 0
            }
            return proposedWidth.coerceIn(minAvailableWidth, x.roundToInt() + unwrapEffectView(this).width - startX)
        } else {
            val rightBoundary = actionCallback?.getTimelineEndPositionPx() ?: Int.MAX_VALUE
            val leftBoundary = actionCallback?.getStartPosition() ?: 0
            val reserve = getLeftPointerOf(this)?.width ?: 0
            val endX = overlappingViews.filter { it.x >= x }.minByOrNull { it.x }?.x?.toInt()
                ?: (rightBoundary + leftBoundary - reserve)
            return proposedWidth.coerceIn(minAvailableWidth, endX - x.roundToInt())
        }
    }

    /**
     * Keeps x between the start position and end plus start minus the timeline width; with start
     * 100, end 1000 and width 0, x stays in 100..1100.
     */
    private fun clampPositionToTimeline(currentX: Float): Float {
        val leftBound = (actionCallback?.getStartPosition() ?: 0).toFloat()
        val rightBound = (actionCallback?.getTimelineEndPositionPx() ?: 0).toFloat()
        val timelineWidth = ((actionCallback?.getTimelinePlayerTotalWidthMs() ?: 0L) * timeMsPerPixel).toFloat()
        return min(max(currentX, leftBound), rightBound + leftBound - timelineWidth)
    }

    /**
     * Only rows whose top lies in the current scroll window count, so a dragged effect snaps to a
     * visible row; with none, it goes to 0.
     */
    private fun snapToVisibleTimeline(currentY: Float): Float {
        val visibleCandidates = timelinePositions.filter {
            it.value >= scrollY && it.value <= scrollY + computeVerticalScrollExtent()
        }
        return visibleCandidates.minByOrNull { abs(currentY - it.value) }?.value ?: 0f
    }

    /**
     * Drop is allowed when editing with the finger beyond a fully scrolled edge (a new row), or
     * when no sibling on the same row overlaps; A at 100 with width 50 and B at 150 touch but do
     * not overlap.
     */
    private fun canDropOn(view: View, fingerY: Float): Boolean {
        val canAddTimeline = actionCallback?.isEditingEffects() == true &&
            (isAboveVisible(fingerY) || isBottomVisible(fingerY))
        val hasNoOverlap = children.filter { it != view }.filter { it.y == view.y }
            .none { v ->
                !(unwrapEffectView(v).width + v.x <= view.x || view.x + unwrapEffectView(view).width <= v.x)
            }
        return canAddTimeline || hasNoOverlap
    }

    /**
     * DST_OVER draws the view's background over the color, so the color shows through the
     * drawable's transparent parts.
     */
    private fun View.tintColor(color: Int) {
        background.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.DST_OVER)
    }

    /**
     * Start 2000 ms with scale 0.1 and start position 16 gives x 216; y is the row top, or 0 for
     * an unknown row index; width 0.1 * duration goes on the inner view.
     */
    private fun updateEffectView(view: View, effect: MusicTimelineItem) {
        setEffectTag(view, effect)
        val newX = effect.startOnTimelineMs * timeMsPerPixel
        view.x = newX.toFloat() + (actionCallback?.getStartPosition() ?: 0)
        view.y = timelinePositions[effect.timelineIndex] ?: 0f

        val innerView = unwrapEffectView(view)
        val params = innerView.layoutParams
        params.width = (timeMsPerPixel * effect.effectDurationMs).roundToInt()
        innerView.layoutParams = params

        view.isSelected = effect.uuid == selectedEffect?.uuid
    }

    private fun setEffectTag(view: View, value: MusicTimelineItem) {
        view.setTag(EditorIds.veui_effects_timeline_item_view_tag, value)
    }

    private fun getEffectTag(view: View): MusicTimelineItem? {
        return view.getTag(EditorIds.veui_effects_timeline_item_view_tag) as? MusicTimelineItem
    }

    /**
     * Returns the color stored when the view was created, or 0 when none is there.
     */
    private fun View.getRowTag(): Int {
        return unwrapEffectView(this).getTag(EditorIds.veui_effects_timeline_item_color_tag) as? Int ?: 0
    }

    /**
     * dragStartX holds the previous touch X so each move applies only the new delta; dragStartY
     * holds the finger's offset inside the view in content coordinates; both reset to -1 at drag
     * end.
     */
    private inner class DragListener : TimelineTouchListener.ActionCallback {

        private var moveBy = 0
        private var dragStartX = -1f
        private var dragStartY = -1f
        private var lastMoveTime = -1L
        private var lastScrollTime: Long = -1

        /**
         * For a whole-effect drag while editing, a drop above asks for a new top row and gives 0,
         * one below asks for a new bottom row and gives the current count; otherwise the nearest
         * row wins.
         */
        private fun handleTimelineIndex(
            viewY: Float,
            effectDragMode: EffectDragMode,
            dropY: Float
        ): Int {
            val timelineCount = this@TimelineEffectsContainerView.timelineCount
            if (effectDragMode == EffectDragMode.EFFECT && actionCallback?.isEditingEffects() == true) {
                if (isAboveVisible(dropY)) {
                    actionCallback?.onNewTimeline(isTop = true)
                    return 0
                }
                if (isBottomVisible(dropY)) {
                    actionCallback?.onNewTimeline(isTop = false)
                    return timelineCount
                }
            }
            return getNearestTimelineIndex(viewY)
        }

        /**
         * Turns view geometry back into a model item: x 216, start 16 and scale 0.1 give 2000 ms;
         * the music effect keeps its duration while the other three kinds take it from the width,
         * and any other type throws.
         */
        private fun copyEffect(view: View, dropY: Float): MusicTimelineItem {
            val timedEffect = getEffectTag(view) ?: throw IllegalStateException("Timed effect is null!")
            val startPosition = actionCallback?.getStartPosition() ?: 0
            val startMs = ((view.x - startPosition) / timeMsPerPixel).roundToLong()
            val handledIndex = handleTimelineIndex(view.y, view.effectDragMode ?: EffectDragMode.EFFECT, dropY)
            val widthMs = (unwrapEffectView(view).width / timeMsPerPixel).roundToLong()

            return when (timedEffect) {
                is EditorMusicEffect -> timedEffect.copy(startOnTimelineMs = startMs, timelineIndex = handledIndex)
                is FenneNor.TextEffect -> timedEffect.copy(startOnTimelineMs = startMs, effectDurationMs = widthMs, timelineIndex = handledIndex)
                is FenneNor.StickerEffect -> timedEffect.copy(startOnTimelineMs = startMs, effectDurationMs = widthMs, timelineIndex = handledIndex)
                is FenneNor.BlurEffect -> timedEffect.copy(
                    startOnTimelineMs = startMs,
                    effectDurationMs = widthMs,
                    timelineIndex = handledIndex
                )

                else -> throw IllegalStateException("Not supported effect type")
            }
        }

        /**
         * A whole-effect drag clears the selection and tints with the drop color; pointer views
         * show their pointers as active.
         */
        override fun onDragStart(view: View) {
            view.bringToFront()
            if (view.effectDragMode == EffectDragMode.EFFECT) {
                unwrapEffectView(view).tintColor(getDragColor(view.getRowTag(), true))
                actionCallback?.onEffectSelected(null)
            }
            if (view is TimelinePointersView) {
                view.setPointerActivated(true)
            }
            actionCallback?.onDragStarted()
        }

        /**
         * dragStartX is set to touchX after each move, so moves are incremental, while dragStartY
         * is captured once on the first move.
         */
        override fun onDragMove(view: View, dx: Float, dy: Float, touchX: Float, touchY: Float) {
            if (dragStartX == -1f) {
                dragStartX = touchX
            }

            if (dragStartY == -1f) {
                // Stores where the finger is inside the view, adjusted by scrollY, so snapping
                // follows the view's top rather than the finger.
                dragStartY = touchY - view.y + this@TimelineEffectsContainerView.scrollY
            }

            when (view.effectDragMode) {
                EffectDragMode.RIGHT_POINTER -> view.updateEffectViewSize((touchX - dragStartX).roundToInt())
                EffectDragMode.LEFT_POINTER -> view.updateEffectViewLeftSide((touchX - dragStartX).roundToInt())
                EffectDragMode.EFFECT -> {
                    view.x = clampPositionToTimeline(view.x + touchX - dragStartX)
                    view.y = snapToVisibleTimeline(touchY - dragStartY + this@TimelineEffectsContainerView.scrollY)

                    val canDrop = canDropOn(view, touchY)
                    unwrapEffectView(view).tintColor(getDragColor(view.getRowTag(), canDrop))

                    handleVerticalScroll(touchY)
                    if (actionCallback?.isEditingEffects() == true) {
                        actionCallback?.onOverscroll(isAboveVisible(touchY), isBottomVisible(touchY))
                    }
                }

                null -> {}
            }

            handleHorizontalScroll(touchX)
            dragStartX = touchX
            // Requesting layout remeasures the content width and refreshes visibleBounds for the
            // next edge checks.
            this@TimelineEffectsContainerView.requestLayout()

            // The host decides whether live updates happen; a returned item replaces the tag and
            // is bound with the previous one, and copyEffect here can also request a new row while
            // the finger is past an edge.
            val oldTimedEffect = getEffectTag(view) ?: return
            if (actionCallback?.onDragEffectMove(oldTimedEffect) != true) {
                return
            }

            val newTag = actionCallback?.onDragEffectUpdated(copyEffect(view, touchY))
            if (newTag != null) {
                setEffectTag(view, newTag)
                timelineViewProvider.bindItem(
                    unwrapEffectView(view),
                    newTag,
                    oldTimedEffect,
                    timeMsPerPixel
                )
            }
        }

        /**
         * At most every 30 ms: in the right zone the amount grows by pointerWidth per tick, in the
         * left zone it shrinks, and in between it resets to 0; with width 1000 and ratio 0.1 the
         * right zone starts past 900.
         */
        private fun handleHorizontalScroll(touchX: Float) {
            val elapsedRealtime = SystemClock.elapsedRealtime()
            if (elapsedRealtime - lastMoveTime >= 30) {
                if (touchX > (1f - edgeScrollRatio) * visibleBounds.width()) {
                    moveBy += pointerWidth
                } else if (touchX < edgeScrollRatio * visibleBounds.width()) {
                    moveBy -= pointerWidth
                } else {
                    moveBy = 0
                }
                actionCallback?.autoScroll(moveBy)
                lastMoveTime = elapsedRealtime
            }
        }

        /**
         * At most every 400 ms, a finger within half a row of the top or bottom edge scrolls one
         * row plus spacing; otherwise a zero-length scroll is started.
         */
        private fun handleVerticalScroll(touchY: Float) {
            val elapsedRealtime = SystemClock.elapsedRealtime()
            if (elapsedRealtime - lastScrollTime >= 400) {
                val scrollBy = when {
                    touchY < visibleBounds.top + timelineHeight / 2 -> -(timelineHeight + timelineSpacing)
                    touchY > visibleBounds.bottom - timelineHeight / 2 -> timelineHeight + timelineSpacing
                    else -> 0
                }
                scroller.startScroll(0, scrollY, 0, scrollBy)
                scrollFinished = false
                lastScrollTime = elapsedRealtime
            }
        }

        /**
         * A refused drop rebuilds views from the model, which puts the view back; an allowed drop
         * reports the new item, and a pointer drag then auto-scrolls by the edited edge's offset
         * from the playback position.
         */
        override fun onDragEnd(view: View, dropY: Float) {
            dragStartX = -1f
            dragStartY = -1f
            unwrapEffectView(view).tintColor(view.getRowTag())

            if (!canDropOn(view, dropY)) {
                handleTimedEffects()
            } else {
                val marginStart = actionCallback?.getStartPosition() ?: 0
                val timedEffect = copyEffect(view, dropY)

                actionCallback?.onEffectMoved(timedEffect)

                val autoScroll = when (view.effectDragMode) {
                    EffectDragMode.RIGHT_POINTER -> (view.x + unwrapEffectView(view).width - marginStart - lastPosition).roundToInt()
                    EffectDragMode.LEFT_POINTER -> (view.x - marginStart - lastPosition).roundToInt()
                    else -> 0
                }
                actionCallback?.autoScroll(autoScroll)
            }

            actionCallback?.onOverscroll(false, false)
            if (view is TimelinePointersView) {
                view.setPointerActivated(false)
            }
            view.bringToFront()
        }
    }

    /**
     * Decides whether a drag moves the whole effect or resizes it from one side.
     */
    enum class EffectDragMode {
        LEFT_POINTER,
        RIGHT_POINTER,
        EFFECT
    }

    /**
     * Positions are in container pixels; getCurrentPosition is the horizontal translation per
     * frame, onDragEffectMove gates live updates, and onDragEffectUpdated returns the item to tag
     * the view with, or null to keep the old one.
     */
    interface ActionCallback {
        fun onDragStarted()
        fun onEffectSelected(effect: MusicTimelineItem?)
        fun onEffectMoved(timed: MusicTimelineItem)
        fun getStartPosition(): Int
        fun getTimelineEndPositionPx(): Int
        fun getCurrentPosition(): Int
        fun getTimelinePlayerTotalWidthMs(): Long
        fun onDragEffectMove(oldEffect: MusicTimelineItem): Boolean
        fun onDragEffectUpdated(effect: MusicTimelineItem): MusicTimelineItem?
        fun autoScroll(moveBy: Int)
        fun isPointerEnabled(): Boolean
        fun isEditingEffects(): Boolean
        fun onNewTimeline(isTop: Boolean)
        fun onOverscroll(topVisible: Boolean, bottomVisible: Boolean)
        fun onScrollBoundsChanged(canScrollUp: Boolean, canScrollDown: Boolean)
    }

    companion object
}
