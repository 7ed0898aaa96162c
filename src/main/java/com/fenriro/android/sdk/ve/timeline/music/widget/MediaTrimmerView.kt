/*
 * Draws a trim selector over a content strip. Two draggable pointers bound a selected range, the
 * area outside it is tinted, a trapezoid inside it shows the fades, and a vertical line marks the
 * player cursor. Positions are stored in pixels from the content start and reported as percentages
 * from 0 to 100, while the public setters take ratios from 0 to 1. A touch picks a mode on down,
 * moves that pointer or the cursor on move, and notifies listeners and resets to MODE_NONE on up
 * or cancel.
 */
package com.fenriro.android.sdk.ve.timeline.music.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.Range
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.withTranslation
import androidx.core.view.doOnLayout
import app.music.editor2.MusicTrimmerData
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import ui.ColorResIds
import ui.Dimens
import ui.Drawables
import ui.Styleable

/**
 * Base custom view for working with audio data
 */
internal class MediaTrimmerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var playerPointerWidth: Float
    private var playerPointerColor: Int
    /**
     * Width of each pointer handle. The same amount is reserved on both sides of the content area,
     * so the handles fit outside it.
     */
    private val pointerWidth: Float
    private val rangeColor: Int
    private val rightPointer: Drawable
    private val leftPointer: Drawable
    private val handleDrawable: Drawable
    private val progressColor: Int

    /**
     * get progress of player position
     *
     * @return float between 0 and 100
     */
    val playerPositionProgress: Float
        get() = playerPosition / contentWidth * 100

    /**
     * get progress's range of pointer positions
     *
     * @return range with positions between 0 and 100
     */
    val rangePositionsProgress: Range<Float>
        get() = Range(
            leftPosition / contentWidth * 100,
            rightPosition / contentWidth * 100
        )

    /**
     * set listener to receive callback from pointers and seek bar
     */
    var onTrimmerChangeListener: TrimmerChangeListener? = null

    /**
     * set listener to receive callback from player position
     */
    var onTrimmerCursorChangeListener: CursorChangeListener? = null

    /**
     * get current active pointer mode
     *
     * @return none, left, right or cursor pointer mode
     */
    var mode: Int = MODE_NONE
        private set
    private var pointerBounds: RectF? = null
    /**
     * Pointer and cursor offsets in pixels from contentStart, normally within 0..contentWidth.
     */
    private var leftPosition = 0f
    private var rightPosition = 0f
    /**
     * Minimum and maximum pixel distance between the pointers, enforced by clampLeft and
     * clampRight.
     */
    private var minRange = 0f
    private var maxRange = 0f
    /**
     * x of the previous touch event. A move applies the difference from it.
     */
    private var lastTouchX = 0f
    private var contentStart = 0f
    private var contentEnd = 0f
    private var contentTop = 0f
    private var contentBottom = 0f
    private var contentWidth = 0f
    private var playerPosition = 0f
    /**
     * Left edge the cursor offset is measured from. It equals contentStart after a size change.
     */
    private var playerBase = 0f
    private var rangeEnd = 0f
    /**
     * Width used to scale the ratios given to setPlayerPosition and setTrimPositionsRatio. It
     * equals contentWidth after sizing.
     */
    private var contentRangeWidth = 0f
    /**
     * Fade-in and fade-out durations as fractions of the playback duration, set by setTrimmerData
     * and read by drawProgressPath.
     */
    private var startFraction: Float = 0f
    private var endFraction: Float = 0f

    /**
     * set the pointers visible or invisible
     *
     * @param value visibility of pointers
     */
    var trimPointersVisible: Boolean = true
        set(value) {
            field = value
            invalidate()
        }

    private val leftPointerBounds = RectF()
    private val rightPointerBounds = RectF()
    private val fillPaint = Paint()
    private val strokePaint = Paint()
    private val progressPaint = Paint()

    init {
        // Each attribute falls back to a resource or color default. The typed array must be
        // recycled once read, which is done below.
        val attributes = context.obtainStyledAttributes(attrs, Styleable.MediaTrimmerView)
        playerPointerWidth = attributes.getDimensionPixelSize(
            Styleable.playerPointerWidth,
            context.resources.getDimensionPixelSize(Dimens.playerPointerWidth)
        ).toFloat()
        playerPointerColor = attributes.getColor(Styleable.playerPointerColor, Color.WHITE)
        pointerWidth = attributes.getDimensionPixelSize(
            Styleable.pointerWidth,
            context.resources.getDimensionPixelSize(Dimens.pointerWidth)
        ).toFloat()
        rangeColor = attributes.getColor(
            Styleable.rangeColor,
            ContextCompat.getColor(context, ColorResIds.accent)
        )
        rightPointer = attributes.getDrawable(Styleable.rightPointer)
            ?: attributes.resources.getDrawable(Drawables.ic_trimmer_pointer, null)
        leftPointer = attributes.getDrawable(Styleable.leftPointer)
            ?: attributes.resources.getDrawable(Drawables.ic_trimmer_pointer, null)
        // The fallback is a white line as thick as the cursor: the handles are sized by its height.
        handleDrawable = attributes.getDrawable(Styleable.handleDrawable)
            ?: GradientDrawable().apply { setColor(Color.WHITE); setSize(0, playerPointerWidth.roundToInt()) }
        progressColor =
            attributes.getColor(Styleable.progressColor, ContextCompat.getColor(context, ColorResIds.accent))
        attributes.recycle()

        fillPaint.apply {
            style = Paint.Style.FILL
            color = rangeColor
        }

        strokePaint.apply {
            strokeWidth = playerPointerWidth
            color = playerPointerColor
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }

        progressPaint.apply {
            color = progressColor
            style = Paint.Style.FILL
        }
    }


    /**
     * True when x falls inside rect shifted right by posDelta. Pointer bounds are in local
     * coordinates, so the caller passes the pointer's absolute x as the shift.
     */
    private fun isInsideRect(rect: RectF, x: Float, posDelta: Float): Boolean {
        return x >= rect.left + posDelta && x <= rect.right + posDelta
    }

    private fun drawHandles(canvas: Canvas) {
        handleDrawable.apply {
            // The bounds span the selection horizontally and the drawable's intrinsic height down
            // from the content top.
            setBounds(
                (contentStart + leftPosition).toInt(),
                contentTop.toInt(),
                (contentStart + rightPosition).toInt(),
                (contentTop + handleDrawable.intrinsicHeight).toInt()
            )
            draw(canvas)

            // the same drawable mirrored to the bottom edge
            canvas.save()
            // Scaling y by -1 around the canvas center maps the top strip onto the bottom. save
            // and restore keep the flip from affecting later drawing.
            canvas.scale(1f, -1f, canvas.width / 2F, canvas.height / 2F)
            draw(canvas)
            canvas.restore()
        }
    }

    /**
     * Used when the pointers are hidden: the whole strip gets the range color, with no gap left
     * for a selection.
     */
    private fun drawRangeFill(canvas: Canvas) {
        canvas.drawRect(contentStart, contentTop, contentEnd, contentBottom, fillPaint)
    }

    /**
     * The line runs from the handle height down to one handle height above contentBottom. Each
     * draw also reports the cursor as a percentage, so onCursorProgress fires on every redraw, not
     * only when the cursor changes.
     */
    private fun drawCursor(canvas: Canvas) {
        canvas.drawLine(
            playerBase + playerPosition,
            handleDrawable.intrinsicHeight.toFloat(),
            playerBase + playerPosition,
            contentBottom - handleDrawable.intrinsicHeight,
            strokePaint
        )
        onTrimmerCursorChangeListener?.onCursorProgress(playerPosition / contentWidth * 100)
    }

    /**
     * Each pointer is drawn on a canvas translated to its position, so its bounds stay local. The
     * left one spans -pointerWidth..0, just left of the range, and the right one spans
     * 0..pointerWidth, just right of it.
     */
    private fun drawPointers(canvas: Canvas) {

        canvas.withTranslation(contentStart + leftPosition, contentTop) {
            leftPointer.apply {
                setBounds(
                    leftPointerBounds.left.roundToInt(),
                    leftPointerBounds.top.roundToInt(),
                    leftPointerBounds.right.roundToInt(),
                    leftPointerBounds.bottom.roundToInt()
                )
                draw(canvas)
            }
        }
        canvas.withTranslation(contentStart + rightPosition, contentTop) {
            rightPointer.apply {
                setBounds(
                    rightPointerBounds.left.roundToInt(),
                    rightPointerBounds.top.roundToInt(),
                    rightPointerBounds.right.roundToInt(),
                    rightPointerBounds.bottom.roundToInt()
                )
                draw(canvas)
            }
        }
    }

    /**
     * Tints the strip outside the selection: from the content start to the left pointer, and from
     * the right pointer to the content end.
     */
    private fun drawDimmedAreas(canvas: Canvas) {
        canvas.drawRect(
            contentStart,
            contentTop,
            contentStart + leftPosition,
            contentBottom,
            fillPaint
        )
        canvas.drawRect(
            contentStart + rightPosition,
            contentTop,
            contentEnd,
            contentBottom,
            fillPaint
        )
    }

    /**
     * Builds a trapezoid over the selection. Its base joins the pointers near the bottom, and its
     * top edge is shortened by the fade fractions. For example, pointers at 100 and 500 with
     * fractions 0.1 and 0.25 put the top corners 40 px right of the left pointer and 100 px left
     * of the right one. The fill closes the open path.
     */
    private fun drawProgressPath(canvas: Canvas) {
        // pointerWidth cancels out, leaving the pixel distance between the pointers.
        val progressRegionWidth =
            (rightPosition + pointerWidth) - (leftPosition + pointerWidth)

        val relativeLeft = progressRegionWidth * startFraction
        val relativeRight = progressRegionWidth * endFraction

        val path = Path().apply {
            moveTo(contentStart + leftPosition, contentBottom - handleDrawable.intrinsicHeight)
            lineTo(
                contentStart + leftPosition + relativeLeft,
                contentTop + handleDrawable.intrinsicHeight
            )
            lineTo(
                contentStart + rightPosition - relativeRight,
                contentTop + handleDrawable.intrinsicHeight
            )
            lineTo(
                contentStart + rightPosition,
                contentBottom - handleDrawable.intrinsicHeight
            )
        }

        canvas.drawPath(path, progressPaint)
    }

    /**
     * Asks the parent not to intercept, so the gesture stays with this view. A down that arrives
     * while a mode is already set is ignored.
     */
    private fun handleTouchDown(event: MotionEvent) {
        parent?.requestDisallowInterceptTouchEvent(true)
        if (mode != MODE_NONE) {
            return
        }
        // The left pointer is tested first, so where the hit zones meet, the left one wins. For
        // example, with contentStart 28, leftPosition 100 and pointerWidth 20, the left zone is x
        // 108..128. Any other touch, including every touch while the pointers are hidden, becomes
        // a cursor drag.
        mode = when {
            trimPointersVisible
                    && isInsideRect(leftPointerBounds, event.x, contentStart + leftPosition) -> {
                MODE_LEFT_POINTER_DRAG
            }

            trimPointersVisible
                    && isInsideRect(rightPointerBounds, event.x, contentStart + rightPosition) -> {
                MODE_RIGHT_POINTER_DRAG
            }

            else -> MODE_CURSOR_DRAG
        }
        when (mode) {
            MODE_LEFT_POINTER_DRAG -> onTrimmerChangeListener?.onLeftPointerDown()
            MODE_RIGHT_POINTER_DRAG -> onTrimmerChangeListener?.onRightPointerDown()
            MODE_CURSOR_DRAG -> onTrimmerCursorChangeListener?.onCursorDown()
        }
        invalidate()
    }

    private fun handleTouchMove(event: MotionEvent) {
        when (mode) {
            MODE_LEFT_POINTER_DRAG -> {
                // Applies the finger's movement since the last event, then clamps. If the left
                // pointer passes the cursor, the cursor is pushed along with it.
                leftPosition += event.x - lastTouchX
                leftPosition = clampLeft(leftPosition, rightPosition, minRange, maxRange)
                if (leftPosition >= playerPosition) {
                    playerPosition = leftPosition
                }
                notifyRangeChanged(fromUser = true)
            }

            MODE_RIGHT_POINTER_DRAG -> {
                // The same for the right pointer, which pulls the cursor back when it moves left
                // past it.
                rightPosition += event.x - lastTouchX
                rightPosition = clampRight(leftPosition, rightPosition, minRange, maxRange)
                if (rightPosition <= playerPosition) {
                    playerPosition = rightPosition
                }
                notifyRangeChanged(fromUser = true)
            }

            MODE_CURSOR_DRAG -> {
                // The cursor follows the finger, limited to the selected range. Its position is
                // reported only on release, apart from onCursorProgress on each redraw.
                playerPosition = min(max(event.x - playerBase, leftPosition), rightPosition)
            }
        }
        invalidate()
    }

    /**
     * Release and cancel are handled alike. A pointer drag reports the final cursor and range,
     * then the matching pointer-up. A cursor drag reports the cursor, then cursor-up. Resetting to
     * MODE_NONE lets the next down start a new drag and lets setPlayerPosition take effect again.
     */
    private fun handleTouchUp() {
        when (mode) {
            MODE_LEFT_POINTER_DRAG -> {
                notifyCursorMoved()
                notifyRangeChanged(fromUser = true)
                onTrimmerChangeListener?.onLeftPointerUp()
            }

            MODE_RIGHT_POINTER_DRAG -> {
                notifyCursorMoved()
                notifyRangeChanged(fromUser = true)
                onTrimmerChangeListener?.onRightPointerUp()
            }

            MODE_CURSOR_DRAG -> {
                notifyCursorMoved()
                onTrimmerCursorChangeListener?.onCursorUp()
            }
        }
        mode = MODE_NONE
        invalidate()
    }

    private fun notifyCursorMoved() {
        onTrimmerCursorChangeListener?.onCursorMoved(playerPosition / contentWidth * 100)
    }

    /**
     * Converts pixel offsets to percentages of the content width; for example, 86 and 258 over 344
     * px give 25 and 75.
     */
    private fun notifyRangeChanged(fromUser: Boolean) {
        onTrimmerChangeListener?.onRangeChanged(
            Range(
                leftPosition / contentWidth * 100,
                rightPosition / contentWidth * 100
            ), fromUser = fromUser
        )
    }

    /**
     * The first matching rule wins: below 0 becomes 0, then the span is capped at maxPosDelta,
     * then held to at least minPosDelta. For example, with right 500, max 400 and min 50, a left
     * of 50 becomes 100 and a left of 480 becomes 450.
     */
    private fun clampLeft(
        positionLeft: Float,
        positionRight: Float,
        minPosDelta: Float,
        maxPosDelta: Float
    ): Float = when {
        positionLeft < 0 -> 0f
        positionLeft < positionRight - maxPosDelta -> positionRight - maxPosDelta
        positionLeft > positionRight - minPosDelta -> positionRight - minPosDelta
        else -> positionLeft
    }

    /**
     * The rules apply in order: at least minPosDelta past the left pointer, then at most
     * maxPosDelta past it, then no further than the content width. For example, with left 100, min
     * 50, max 400 and width 450: 120 becomes 150, 600 becomes 500 and 480 becomes 450.
     */
    private fun clampRight(
        positionLeft: Float,
        positionRight: Float,
        minPosDelta: Float,
        maxPosDelta: Float
    ): Float = when {
        positionRight < positionLeft + minPosDelta -> positionLeft + minPosDelta
        positionRight > positionLeft + maxPosDelta -> positionLeft + maxPosDelta
        positionRight > contentWidth -> contentWidth
        else -> positionRight
    }

    /**
     * Layer order: the fade trapezoid first, then either the tint, handles and pointers or, when
     * the pointers are hidden, a full fill, with the cursor on top.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawProgressPath(canvas)
        if (trimPointersVisible) {
            drawDimmedAreas(canvas)
            drawHandles(canvas)
            drawPointers(canvas)
        } else {
            drawRangeFill(canvas)
        }
        drawCursor(canvas)
    }

    /**
     * The content area is the padded box inset by pointerWidth on each side. For example, width
     * 400, horizontal padding 8 and pointerWidth 20 give 28..372, a width of 344. Every position
     * and limit resets to the full range here, so values set earlier are lost on each resize.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        contentStart = paddingStart + pointerWidth
        contentEnd = w - (paddingEnd + pointerWidth)
        contentTop = paddingTop.toFloat()
        contentBottom = h - paddingBottom.toFloat()
        contentWidth = contentEnd - contentStart
        // The index syntax calls RectF.set. The left pointer's local bounds run from -pointerWidth
        // to 0 and the right pointer's from 0 to pointerWidth, both at full height.
        leftPointerBounds[-pointerWidth, 0f, 0f] = h.toFloat()
        rightPointerBounds[0f, 0f, pointerWidth] = h.toFloat()
        pointerBounds = RectF(-pointerWidth / 2, 0f, pointerWidth / 2, h.toFloat())
        leftPosition = 0f
        rightPosition = contentWidth
        minRange = 0f
        maxRange = contentWidth
        playerPosition = 0f
        playerBase = contentStart
        rangeEnd = contentEnd
        contentRangeWidth = contentWidth
    }

    /**
     * Always consumes the event. lastTouchX is updated after handling, so each move's delta is
     * measured from the previous event.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> handleTouchDown(event)

            MotionEvent.ACTION_MOVE -> handleTouchMove(event)

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> handleTouchUp()
        }
        lastTouchX = event.x
        return true
    }

    val contentAreaStart: Float
        get() = contentStart

    val contentAreaWidth: Float
        get() = contentWidth

    /**
     * set data for full duration progress bar
     *
     * @param trimmerData trimmer data with fade effect and playback duration
     */
    fun setTrimmerData(trimmerData: MusicTrimmerData) {
        // The fade durations become fractions of the playback duration; for example, a 2000 ms
        // fade-in over 20000 ms gives 0.1.
        startFraction = trimmerData.fadeEffect.fadeInDurationMs.toFloat() / trimmerData.playbackDuration
        endFraction = trimmerData.fadeEffect.fadeOutDurationMs.toFloat() / trimmerData.playbackDuration
        invalidate()
    }

    /**
     * set minimum range ratio
     *
     * @param minRangeRatio minimum ratio
     */
    fun setMinRangeRatio(minRangeRatio: Float) {
        // Deferred until layout, because the width is known only then and onSizeChanged resets
        // minRange. For example, a ratio of 0.1 over 344 px gives 34.4 px.
        doOnLayout {
            minRange = contentAreaWidth * minRangeRatio
        }
    }

    /**
     * set the player pointer's color
     *
     * @param colorRes color resource
     */
    fun setPlayerPointerColor(colorRes: Int) {
        playerPointerColor = ContextCompat.getColor(context, colorRes)
        strokePaint.color = playerPointerColor
    }

    /**
     * set the player pointer's width
     *
     * @param dimensionRes dimension resource
     */
    fun setPlayerPointerWidth(dimensionRes: Int) {
        playerPointerWidth = context.resources.getDimensionPixelSize(dimensionRes).toFloat()
        strokePaint.strokeWidth = playerPointerWidth
    }

    /**
     * set player's position by progress
     *
     * @param progress player position ratio from 0 to 1f
     */
    fun setPlayerPosition(progress: Float) {
        // Ignored while any drag is in progress, so playback updates do not fight the finger. The
        // ratio is scaled by contentRangeWidth without clamping.
        if (mode == MODE_NONE) {
            playerPosition = progress * contentRangeWidth
            invalidate()
        }
    }

    /**
     * set positions for pointers using layout ratio
     *
     * @param progressRange ratio between 0 and 1f
     */
    fun setTrimPositionsRatio(progressRange: Range<Float>) {
        // Deferred until layout, since a size change would overwrite the positions. Ratios are
        // scaled without clamping and reported with fromUser false; for example, 0.25..0.75 over
        // 344 px gives 86 and 258.
        doOnLayout {
            leftPosition = progressRange.lower * contentRangeWidth
            rightPosition = progressRange.upper * contentRangeWidth
            notifyRangeChanged(fromUser = false)
            invalidate()
        }
    }

    /**
     * The container forwards these callbacks. onRangeChanged arrives during pointer drags and
     * releases, and once per setTrimPositionsRatio call.
     */
    interface TrimmerChangeListener {
        /**
         * callback for receive the range of selected positions
         *
         * @param range positions between 0 and 100
         * @param fromUser whether the change comes from the user
         */
        fun onRangeChanged(range: Range<Float>, fromUser: Boolean)

        /**
         * callback for notify that right pointer is down
         */
        fun onRightPointerDown()

        /**
         * callback for notify that left pointer is up
         */
        fun onLeftPointerUp()

        /**
         * callback for notify that left pointer is down
         */
        fun onLeftPointerDown()

        /**
         * callback for notify that right pointer is up
         */
        fun onRightPointerUp()
    }

    interface CursorChangeListener {
        /**
         * callback for receive player progress between pointers
         *
         * @param cursor player progress between 0 and 100
         */
        fun onCursorProgress(cursor: Float)

        /**
         * callback for notify that cursor is down
         */
        fun onCursorDown()

        /**
         * callback for receive position of cursor after moving
         *
         * @param cursor player position between 0 and 100
         */
        fun onCursorMoved(cursor: Float)

        /**
         * callback for notify that cursor is up
         */
        fun onCursorUp()
    }

    companion object {

        /**
         * Values of mode: none between gestures, otherwise the item the current touch is dragging.
         */
        const val MODE_NONE = 0
        const val MODE_LEFT_POINTER_DRAG = 1
        const val MODE_RIGHT_POINTER_DRAG = 2
        const val MODE_CURSOR_DRAG = 3
    }

}
