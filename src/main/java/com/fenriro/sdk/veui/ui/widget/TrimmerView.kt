/*
 * A horizontal video trimmer widget. It draws a scrollable strip of thumbnail bitmaps, dims the
 * strip outside a selection bounded by two draggable handles, and draws a playhead line.
 * onSizeChanged lays out the image area and the handle hit rects from the view width. setParams
 * then turns the microsecond durations and the millisecond range of a TrimmerParams into pixel
 * state (scrollOffset, leftPointerX, rightPointerX, playerPositionX); it depends on the widths
 * from the last layout, and a later resize resets the handles to the full area. A touch picks a
 * drag mode on down, moves that element on move and returns to idle on up, while flings drive a
 * Scroller that dispatchDraw reads; each change is mapped back to times in notifyPositionChanged
 * and sent to ActionCallback.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Range
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.Scroller
import androidx.core.content.ContextCompat
import com.fenriro.sdk.core.Rotation
import app.editor.TrimmerParams
import android.view.GestureDetector.SimpleOnGestureListener as FlingListener
import androidx.core.graphics.drawable.DrawableCompat.setTint as applyTint
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import res.ColorResIds
import res.Dimens
import res.DrawableRes
import res.Styleable
import app.android.toMicros as millisToMicros

class TrimmerView(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attr, defStyle) {

    /**
     * Gives Java and XML inflation a two-argument constructor, because Kotlin default arguments
     * alone expose only the three-argument form; defStyle becomes 0.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attr = attrs)

    /**
     * Sent on every size change: the thumbnail width, a height equal to trimmerHeight, and how
     * many whole thumbnails fit across the image area.
     */
    data class ThumbParams(val imageWidth: Int, val imageHeight: Int, val imagesCountPerScreen: Int)

    interface ActionCallback {
        fun onThumbParamsChanged(thumbParams: ThumbParams)
        // userAction receives notifyPositionChanged's isProgress flag: true on down, move and
        // fling frames, false on the final report at touch up or cancel.
        fun onPositionChanged(selectionRangeMs: Range<Long>, positionMs: Long, userAction: Boolean)
    }

    /**
     * Microseconds, from totalVideoDurationMicroSec. While it is 0, touches are refused and
     * dispatchDraw draws only the children.
     */
    private var videoDuration = 0L
    /**
     * Microseconds covered by totalWidth pixels (durationScreenScaleMicroSec); the divisor for the
     * handle and playhead mappings.
     */
    private var trimDuration = 0L
    private val activeColor: Int
    private val inactiveColor: Int
    private val accentColor: Int
    private val horizontalPadding: Int
    private val pointerWidth: Int
    /**
     * Top of the strip inside the canvas after dispatchDraw has translated by paddingTop.
     */
    private val verticalOffset: Float
    private val trimmerHeight: Int
    private val indicatorHeight: Int
    private val indicatorWidth: Int

    private val rightPointer: Drawable
    private val leftPointer: Drawable
    private val borderLine: Drawable

    private val linePaint = Paint().apply { color = Color.WHITE }

    private val dividerPaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimension(Dimens.trimmerPlayerLineWidth)
        strokeCap = Paint.Cap.ROUND
    }
    private val dimPaint = Paint().apply {
        style = Paint.Style.FILL
        color = Color.argb(180, 0, 0, 0)
    }
    /**
     * Its strokeWidth also enlarges each handle drawable's bounds and lifts the border by half a
     * stroke above and below.
     */
    private val handlePaint = Paint().apply {
        style = Paint.Style.FILL
        strokeWidth = resources.getDimension(Dimens.trimmerHandleLineWidth)
        color = Color.argb(255, 0, 0, 0)
    }

    var actionCallback: ActionCallback? = null
    /**
     * Fraction of one thumbnail width that the last thumbnail occupies, both when drawn and in
     * totalScrollWidth.
     */
    private var lastImageRatio = 0.0
    private var viewHeight = 0
    private var viewWidth = 0
    private var imageCount = 0
    private var imageWidth = 0
    /**
     * Pixels the strip is scrolled left; drags clamp it to 0..maxScrollOffset and flings are
     * bounded by the same range.
     */
    private var scrollOffset = 0
    private var maxScrollOffset = 0

    /**
     * Pixel limits on the gap between the handles. onSizeChanged sets them to a quarter and the
     * whole of the area, and setParams replaces them with duration-derived values.
     */
    private var minSelectionDelta = 0
    private var maxSelectionDelta = 0

    private var leftBoundX = 0
    private var rightBoundX = 0
    /**
     * Pixel width of the image area; handle and playhead x values are fractions of it, scaled by
     * trimDuration.
     */
    private var totalWidth = 0

    // Image area bounds
    var imageAreaStart = 0
        private set
    var imageAreaWidth = 0
        private set
    private var imageAreaEnd = 0

    // Trimming state
    private var totalScrollWidth = 0
    /**
     * Handle and playhead x values are relative to the left edge of the image area, not to the
     * view.
     */
    private var leftPointerX = 0
    private var rightPointerX = 0
    private var playerPositionX = 0
    private var lineStartX = 0
    private var imageAreaEndCopy = 0
    /**
     * Equals totalWidth after layout; setPlayerPosition scales with it.
     */
    private var fullWidth = 0

    // Interaction mode
    var mode = 0
        private set
    /**
     * X of the previous touch event, stored after each event so onActionMove applies the movement
     * since the last event, not since the down.
     */
    private var lastTouchX = 0f

    /**
     * Created in onSizeChanged; reading them before the first layout throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var leftPointerRect: Rect
    private lateinit var rightPointerRect: Rect
    private lateinit var lineRect: Rect

    private var thumbs: List<Bitmap> = emptyList()
    /**
     * Size of one thumbnail in the bitmap's own frame: imageWidth by trimmerHeight, swapped for 90
     * and 270 degree rotations.
     */
    private val thumbRect = RectF()
    var thumbsRotation: Rotation = Rotation.ROTATION_0
        set(value) {
            field = value
            applyRotation(value)
            invalidate()
        }
    /**
     * 1x1 fallback bitmap for drawThumbs.
     */
    private val placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    private val srcRect = Rect()
    private val dstRect = Rect()
    private val scroller = Scroller(context)

    private val clipPath = Path()
    /**
     * Child view sized to the image area; shown when a new video source arrives and hidden once
     * setThumbs gets a non-empty list.
     */
    private var thumbAnimationView: View? = null

    private val cornerRadius: Float
    private val pointerOffset: Int

    private val gestureDetector: GestureDetector

    /**
     * Last parameters given to setParams; null until then, which makes setPlayerPosition a no-op.
     */
    private var params: TrimmerParams? = null

    /**
     * Each styled attribute falls back to a resource default, and the TypedArray is recycled only
     * after every value has been read.
     */
    init {
        val array = context.obtainStyledAttributes(attr, Styleable.trimmerView)

        activeColor = array.getColor(Styleable.activeColor, ContextCompat.getColor(context, ColorResIds.trimmerActive))
        inactiveColor = array.getColor(Styleable.inactiveColor, ContextCompat.getColor(context, ColorResIds.trimmerInactive))
        accentColor = array.getColor(Styleable.accentColor, ContextCompat.getColor(context, ColorResIds.trimmerAccent))
        horizontalPadding = array.getDimensionPixelSize(
            Styleable.horizontalPadding,
            context.resources.getDimensionPixelSize(Dimens.trimmerHorizontalPadding)
        )
        pointerWidth = array.getDimensionPixelSize(
            Styleable.pointerWidth,
            context.resources.getDimensionPixelSize(Dimens.trimmerPointerWidth)
        )
        verticalOffset = array.getDimension(
            Styleable.verticalOffset,
            context.resources.getDimension(Dimens.trimmerVerticalOffset)
        )
        trimmerHeight = array.getDimensionPixelSize(
            Styleable.trimmerHeight,
            context.resources.getDimensionPixelSize(Dimens.trimmerHeight)
        )
        indicatorHeight = array.getDimensionPixelSize(
            Styleable.indicatorHeight,
            context.resources.getDimensionPixelSize(Dimens.trimmerIndicatorHeight)
        )
        indicatorWidth = array.getDimensionPixelSize(
            Styleable.indicatorWidth,
            context.resources.getDimensionPixelSize(Dimens.trimmerIndicatorWidth)
        )
        rightPointer = array.getDrawable(Styleable.rightPointer)
            ?: array.resources.getDrawable(DrawableRes.trimmerRightPointer, null)
        leftPointer = array.getDrawable(Styleable.leftPointer)
            ?: array.resources.getDrawable(DrawableRes.trimmerLeftPointer, null)
        dividerPaint.color = array.getColor(Styleable.playerLineColor, ContextCompat.getColor(context, ColorResIds.trimmerPlayerLine))
        borderLine = array.getDrawable(Styleable.borderLine)
            ?: array.resources.getDrawable(DrawableRes.trimmerBorderLine, null)
        // With the default of 0 the clip path is a plain rectangle.
        cornerRadius = array.getDimension(Styleable.trimmerView_cornerRadius, 0f)
        pointerOffset = array.getDimensionPixelSize(Styleable.pointerOffset, 0)
        array.recycle()

        // The velocity is negated so a leftward swipe grows scrollOffset; x is bounded to
        // 0..maxScrollOffset, and y starts at 0 with no velocity, so the y range does not matter.
        // dispatchDraw reads the running fling.
        gestureDetector = GestureDetector(context, object : FlingListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                scroller.fling(
                    scrollOffset, 0,
                    -velocityX.roundToInt(), 0,
                    0, maxScrollOffset,
                    0, 10
                )
                invalidate()
                return true
            }
        })
    }

    /**
     * Clears the bitmaps so the strip draws empty until setThumbs supplies new ones.
     */
    private fun resetThumbs() {
        thumbs = emptyList()
        invalidate()
    }

    /**
     * Inclusive test against the rect's horizontal span shifted by offset; e.g. lineRect -10..10
     * with offset 200 matches x from 190 to 210.
     */
    private fun containsX(rect: Rect, x: Int, offset: Int) =
        (x in (rect.left + offset)..(rect.right + offset))

    /**
     * Spans from the left handle to the right handle. The top is raised by half the handle stroke,
     * and the bottom is rounded up so the frame is not a pixel short.
     */
    private fun drawBorder(canvas: Canvas) {
        val top = verticalOffset - handlePaint.strokeWidth / 2
        val bottom = kotlin.math.ceil((top + trimmerHeight).toDouble()).toFloat()
        borderLine.setBounds(
            leftBoundX + leftPointerX,
            top.roundToInt(),
            leftBoundX + rightPointerX,
            bottom.toInt()
        )
        borderLine.draw(canvas)
    }

    /**
     * Dims from the strip's on-screen start (no further left than 0) to just inside the left
     * handle by pointerOffset; the clip path in dispatchDraw limits it to the image area.
     */
    private fun drawLeftDim(canvas: Canvas) {
        canvas.drawRect(
            max(imageAreaStart - scrollOffset, 0).toFloat(),
            verticalOffset,
            (imageAreaStart + leftPointerX).toFloat() + pointerOffset,
            verticalOffset + trimmerHeight + 1,
            dimPaint
        )
    }

    /**
     * After the translate, leftPointerRect's x range of -pointerWidth..0 places the drawable
     * outside the selection's left edge; the grip line sits at the handle's middle, indicatorWidth
     * long and centred on the view height, with verticalOffset subtracted to undo the translate.
     */
    private fun drawLeftPointer(canvas: Canvas) {
        canvas.save()
        canvas.translate((leftBoundX + leftPointerX).toFloat(), verticalOffset)
        leftPointer.setBounds(
            leftPointerRect.left,
            leftPointerRect.top - (handlePaint.strokeWidth / 2).toInt(),
            leftPointerRect.right,
            leftPointerRect.bottom + (handlePaint.strokeWidth / 2).toInt()
        )
        leftPointer.draw(canvas)
        val lineX = -pointerWidth / 2f
        canvas.drawLine(lineX, (viewHeight / 2 - indicatorWidth / 2).toFloat() - verticalOffset, lineX, (viewHeight / 2 + indicatorWidth / 2).toFloat() - verticalOffset, handlePaint)
        canvas.restore()
    }

    /**
     * Centres a line of indicatorHeight on the strip, e.g. trimmerHeight 48 and indicatorHeight 60
     * start it 6 px above the strip.
     */
    private fun drawPlayerLine(canvas: Canvas) {
        val x = (lineStartX + playerPositionX).toFloat()
        val y = verticalOffset - (indicatorHeight - trimmerHeight) / 2
        canvas.drawLine(x, y, x, y + indicatorHeight, dividerPaint)
    }

    /**
     * The right dim ends at whichever is further right of the strip's on-screen end and the image
     * area's end, capped at the view width.
     */
    private fun drawRightDim(canvas: Canvas) {
        val end = min(
            max(-scrollOffset + thumbs.size * imageWidth + imageAreaStart, imageAreaStart + imageAreaWidth),
            viewWidth
        )
        canvas.drawRect(
            (leftBoundX + rightPointerX).toFloat() - pointerOffset,
            verticalOffset,
            end.toFloat(),
            verticalOffset + trimmerHeight + 1,
            dimPaint
        )
    }

    private fun drawRightPointer(canvas: Canvas) {
        canvas.save()
        canvas.translate((leftBoundX + rightPointerX).toFloat(), verticalOffset)
        rightPointer.setBounds(
            rightPointerRect.left,
            rightPointerRect.top - (handlePaint.strokeWidth / 2).toInt(),
            rightPointerRect.right,
            rightPointerRect.bottom + (handlePaint.strokeWidth / 2).toInt()
        )
        rightPointer.draw(canvas)
        val lineX = pointerWidth / 2f
        canvas.drawLine(lineX, (viewHeight / 2 - indicatorWidth / 2).toFloat() - verticalOffset, lineX, (viewHeight / 2 + indicatorWidth / 2).toFloat() - verticalOffset, handlePaint)
        canvas.restore()
    }

    /**
     * Thumbnail i starts imageWidth * i past the image area start, shifted left by scrollOffset;
     * the last one is narrowed, e.g. imageWidth 40 and ratio 0.5 give 20 px, and thumbnails fully
     * off screen are skipped.
     */
    private fun drawThumbs(canvas: Canvas) {
        for (i in thumbs.indices) {
            val left = -scrollOffset + imageWidth * i + imageAreaStart
            val width = if (i == thumbs.lastIndex) (imageWidth * lastImageRatio).roundToInt() else imageWidth
            val right = left + width
            if (right <= 0 || left >= viewWidth) {
                continue
            }

            dstRect.set(
                left,
                verticalOffset.roundToInt(),
                right,
                verticalOffset.roundToInt() + trimmerHeight
            )

            val saveCount = canvas.save()
            try {
                val bitmap = thumbs[i] ?: thumbs.firstOrNull() ?: placeholderBitmap
                val centerX = dstRect.centerX().toFloat()
                val centerY = dstRect.centerY().toFloat()

                canvas.clipRect(dstRect)
                // Rotating about the centre and scaling by thumbRect against dstRect makes a
                // turned bitmap fill the slot: with trimmerHeight 50 and imageWidth 40 at 90
                // degrees, the scale is 1.25 by 0.8, so the 40x50 rect becomes 50x40 and fills
                // 40x50 again after the quarter turn.
                canvas.rotate(thumbsRotation.angle.toFloat(), centerX, centerY)
                canvas.scale(
                    thumbRect.width() / dstRect.width(),
                    dstRect.height() / thumbRect.height(),
                    centerX,
                    centerY
                )

                // Crop the bitmap around its center to the aspect ratio of the destination
                val bitmapW = bitmap.width.toDouble()
                val bitmapH = bitmap.height.toDouble()
                val dstW = dstRect.width().toDouble()
                val dstH = dstRect.height().toDouble()
                // Trims the surplus dimension evenly from both sides: a 160x90 bitmap into a 40x50
                // slot gets a top offset of 0 (negative, coerced) and a left offset of (88.9 - 40)
                // / 88.9 * 160 / 2 = 44, so the source is 72x90, the slot's 0.8 ratio.
                val bottomOffset = ((bitmapH * dstW / bitmapW - dstH) / (bitmapH * dstW / bitmapW) * bitmapH / 2.0).coerceAtLeast(0.0)
                val leftOffset = ((bitmapW * dstH / bitmapH - dstW) / (bitmapW * dstH / bitmapH) * bitmapW / 2.0).coerceAtLeast(0.0)

                srcRect.set(
                    leftOffset.toInt(),
                    bottomOffset.toInt(),
                    (bitmapW - leftOffset).toInt(),
                    (bitmapH - bottomOffset).toInt()
                )
                canvas.drawBitmap(bitmap, srcRect, dstRect, bitmapPaint)
            } finally {
                canvas.restoreToCount(saveCount)
            }
        }
    }

    /**
     * Returning false while no duration is set lets the parent take the gesture; otherwise every
     * event goes to the fling detector first and the view consumes it.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (videoDuration == 0L) return false
        event?.let {
            gestureDetector.onTouchEvent(it)
            when (it.action) {
                MotionEvent.ACTION_DOWN -> onActionDown(it)
                MotionEvent.ACTION_MOVE -> onActionMove(it)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onActionUp()
            }
            lastTouchX = it.x
        }
        return true
    }

    /**
     * The playhead line is tested first, so it wins where it overlaps a handle. Grabbing a handle
     * moves the playhead to that handle's edge, and a touch that hits nothing scrolls the strip.
     */
    private fun onActionDown(event: MotionEvent) {
        // A down event is ignored until ACTION_UP or ACTION_CANCEL returns the mode to idle.
        if (mode != MODE_IDLE) return
        val x = event.getX(0).roundToInt()
        when {
            containsX(lineRect, x, lineStartX + playerPositionX) -> {
                mode = MODE_MOVE_PRIVIEW
                notifyPositionChanged(true, true)
                invalidate()
            }
            containsX(leftPointerRect, x, leftBoundX + leftPointerX) -> {
                mode = MODE_MOVE_LEFTPOINTER
                playerPositionX = leftPointerX
                notifyPositionChanged(true, true)
                invalidate()
            }
            containsX(rightPointerRect, x, leftBoundX + rightPointerX) -> {
                mode = MODE_MOVE_RIGHTPOINTER
                playerPositionX = rightPointerX
                notifyPositionChanged(true, true)
                invalidate()
            }
            else -> {
                mode = MODE_MOVE_CONTAINER
                notifyPositionChanged(true, true)
                invalidate()
            }
        }
    }

    /**
     * Example: with the right handle at 300 and minSelectionDelta 50, dragging the left handle
     * from 100 by +180 gives 280, which clampLeft cuts back to 250.
     */
    private fun onActionMove(event: MotionEvent) {
        val deltaX = (event.x - lastTouchX).roundToInt()
        when (mode) {
            MODE_MOVE_LEFTPOINTER -> {
                leftPointerX += deltaX
                leftPointerX = clampLeft(leftPointerX, rightPointerX, minSelectionDelta, maxSelectionDelta)
                playerPositionX = leftPointerX
                notifyPositionChanged(true, true)
                invalidate()
            }
            MODE_MOVE_RIGHTPOINTER -> {
                rightPointerX += deltaX
                rightPointerX = clampRight(leftPointerX, rightPointerX, minSelectionDelta, maxSelectionDelta)
                playerPositionX = rightPointerX
                notifyPositionChanged(true, true)
                invalidate()
            }
            MODE_MOVE_PRIVIEW -> {
                playerPositionX += deltaX
                playerPositionX = min(max(playerPositionX, leftPointerX), rightPointerX)
                notifyPositionChanged(true, true)
                invalidate()
            }
            MODE_MOVE_CONTAINER -> {
                scrollOffset -= deltaX
                scrollOffset = min(max(scrollOffset, 0), maxScrollOffset)
                notifyPositionChanged(true, true)
                invalidate()
            }
        }
    }

    /**
     * The final report is sent with isProgress false, marking the end of the gesture.
     */
    private fun onActionUp() {
        mode = MODE_IDLE
        notifyPositionChanged(false, true)
        invalidate()
    }

    /**
     * Checks run in order: below zero, then too wide, then too narrow. With currentRight 300 and
     * maxDelta 200, a newLeft of 50 becomes 100.
     */
    private fun clampLeft(newLeft: Int, currentRight: Int, minDelta: Int, maxDelta: Int) = when {
        newLeft < 0 -> 0
        newLeft < currentRight - maxDelta -> currentRight - maxDelta
        newLeft > currentRight - minDelta -> currentRight - minDelta
        else -> newLeft
    }

    /**
     * With the left handle at 100, minDelta 50 and maxDelta 200, a right of 120 becomes 150 and
     * 350 becomes 300; the totalWidth cap is checked last.
     */
    private fun clampRight(newLeft: Int, currentRight: Int, minDelta: Int, maxDelta: Int) = when {
        currentRight < newLeft + minDelta -> newLeft + minDelta
        currentRight > newLeft + maxDelta -> newLeft + maxDelta
        currentRight > totalWidth -> totalWidth
        else -> currentRight
    }

    /**
     * The scroll offset is mapped against the whole video, and the handles and playhead against
     * the visible window. E.g. scrollOffset 200 of 1600 over 60,000,000 us gives 7,500,000 us, and
     * leftPointerX 100 of 960 over 9,600,000 us gives 1,000,000 us, so the selection starts at
     * 8,500 ms; the playhead is clamped into the selection.
     */
    private fun notifyPositionChanged(isProgress: Boolean, allow: Boolean) {
        val offsetUs = (scrollOffset.toDouble() / totalScrollWidth * videoDuration).roundToLong()
        val selectionStartUs = (leftPointerX.toDouble() / totalWidth * trimDuration).roundToLong()
        val selectionEndUs = (rightPointerX.toDouble() / totalWidth * trimDuration).roundToLong()
        val previewUs = (playerPositionX.toDouble() / totalWidth * trimDuration).roundToLong()

        val clampedPreviewUs = min(max(previewUs, selectionStartUs), selectionEndUs)
        val selectionMs = Range(
            TimeUnit.MICROSECONDS.toMillis(selectionStartUs + offsetUs),
            TimeUnit.MICROSECONDS.toMillis(selectionEndUs + offsetUs)
        )
        val previewMs = TimeUnit.MICROSECONDS.toMillis(offsetUs + clampedPreviewUs)

        if (allow) {
            actionCallback?.onPositionChanged(selectionMs, previewMs, isProgress)
        }
    }

    /**
     * A quarter-turn rotation swaps width and height so the scale in drawThumbs maps the rotated
     * bitmap back onto the slot.
     */
    private fun applyRotation(rotation: Rotation) {
        if (rotation.angle % 180 == 0) {
            thumbRect.set(0f, 0f, imageWidth.toFloat(), trimmerHeight.toFloat())
        } else {
            thumbRect.set(0f, 0f, trimmerHeight.toFloat(), imageWidth.toFloat())
        }
    }

    /**
     * Children such as the animation view are drawn first, and the trimmer overlays are painted
     * over them.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (videoDuration == 0L) return

        // This advances a running fling, reports the new window position as progress and asks
        // for the next frame.
        if (scroller.computeScrollOffset()) {
            scrollOffset = scroller.currX
            notifyPositionChanged(true, true)
            invalidate()
        }

        canvas.translate(0f, paddingTop.toFloat())

        // Only the thumbnails and dims are clipped to the rounded image area; the handles, border
        // and playhead are drawn afterwards so they can extend past it.
        val saveCount = canvas.save()
        try {
            canvas.clipPath(clipPath)
            drawThumbs(canvas)
            drawLeftDim(canvas)
            drawRightDim(canvas)
        } finally {
            canvas.restoreToCount(saveCount)
        }

        drawLeftPointer(canvas)
        drawRightPointer(canvas)
        drawBorder(canvas)
        drawPlayerLine(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The height never drops below trimmerHeight; the width is the spec size whatever the
        // mode.
        val height = MeasureSpec.getSize(heightMeasureSpec).coerceAtLeast(trimmerHeight)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, height)
    }

    /**
     * Example: w 1080, padding 16, pointerWidth 24, trimmerHeight 60 gives imageWidth 48, an
     * available width of 1000, 20 thumbnails, an area of 960 and a start of 60.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        viewHeight = h
        viewWidth = w
        imageWidth = (trimmerHeight * 0.8f).roundToInt()
        applyRotation(thumbsRotation)

        val availableAreaWidth = w - 2 * (horizontalPadding + pointerWidth)
        imageCount = availableAreaWidth / imageWidth
        imageAreaWidth = imageCount * imageWidth
        imageAreaStart = (w - imageAreaWidth) / 2
        imageAreaEnd = imageAreaStart + imageAreaWidth

        // The handle height is capped at the strip height and centred vertically within it.
        val pointerHeight = rightPointer.intrinsicHeight.coerceAtMost(trimmerHeight)
        val top = (trimmerHeight - pointerHeight) / 2
        val bottom = top + pointerHeight

        // These rects are relative to each handle's x; draw and hit tests add the handle position
        // to them.
        leftPointerRect = Rect(-pointerWidth, top, 0, bottom)
        rightPointerRect = Rect(0, top, pointerWidth, bottom)
        lineRect = Rect(-pointerWidth / 2, 0, pointerWidth / 2, trimmerHeight)

        leftBoundX = imageAreaStart
        rightBoundX = imageAreaEnd
        totalWidth = imageAreaEnd - imageAreaStart
        maxSelectionDelta = totalWidth
        // A resize resets the selection to the whole area and the minimum gap to a quarter,
        // discarding what setParams set.
        leftPointerX = 0
        rightPointerX = maxSelectionDelta
        playerPositionX = leftPointerX
        lineStartX = imageAreaStart
        imageAreaEndCopy = imageAreaEnd
        fullWidth = imageAreaEnd - imageAreaStart
        minSelectionDelta = totalWidth / 4

        actionCallback?.onThumbParamsChanged(ThumbParams(imageWidth, trimmerHeight, imageCount))

        thumbAnimationView?.let {
            val layoutParams = it.layoutParams as LayoutParams
            layoutParams.width = imageAreaWidth
            layoutParams.height = trimmerHeight
            it.layoutParams = layoutParams
        }

        clipPath.reset()
        clipPath.addRoundRect(
            imageAreaStart.toFloat(),
            verticalOffset,
            imageAreaEnd.toFloat(),
            verticalOffset + trimmerHeight,
            cornerRadius,
            cornerRadius,
            Path.Direction.CW
        )
    }

    /**
     * Example: totalWidth 960, minItemDuration 1,000,000 us and a scale of 10,000,000 us give a
     * minimum gap of 96 px; availableDuration 5,000 ms gives a maximum of 480 px.
     */
    fun setParams(newParams: TrimmerParams) {
        videoDuration = newParams.totalVideoDurationMicroSec
        trimDuration = newParams.durationScreenScaleMicroSec
        lastImageRatio = newParams.lastImageReminderPart

        // On the first call params is null, so any non-null source counts as new; a new source
        // shows the animation view and clears old thumbnails.
        if (newParams.videoSourceUri != this.params?.videoSourceUri) {
            thumbAnimationView?.visibility = View.VISIBLE
            resetThumbs()
        }

        this.params = newParams

        minSelectionDelta = kotlin.math.ceil(totalWidth.toDouble() * newParams.minItemDurationMicroSec / newParams.durationScreenScaleMicroSec).toInt()
        maxSelectionDelta = kotlin.math.floor(totalWidth.toDouble() * newParams.availableDurationMs.millisToMicros() / newParams.durationScreenScaleMicroSec).toInt()
        // All thumbnails minus the unused part of the last one, e.g. 30 of 48 px at ratio 0.5 give
        // 1416.
        totalScrollWidth = newParams.totalThumbsCount * imageWidth - (imageWidth * (1.0 - lastImageRatio)).roundToInt()
        maxScrollOffset = totalScrollWidth - imageAreaWidth
        // The window is scrolled so it ends at the range's upper bound. For 20,000..25,000 ms with
        // a 10,000,000 us window, scrollUs is 15,000,000 and the left handle lands at 0.5 * 960 =
        // 480, the right handle at 960.
        val scrollUs = maxOf(newParams.videoPositionRangeMs.upper.millisToMicros() - trimDuration, 0L)
        scrollOffset = min((scrollUs.toDouble() / videoDuration * totalScrollWidth).roundToInt(), maxScrollOffset)
        leftPointerX = (maxOf(newParams.videoPositionRangeMs.lower.millisToMicros() - scrollUs, 0L).toDouble() / trimDuration * totalWidth).roundToInt()
        rightPointerX = min((maxOf(newParams.videoPositionRangeMs.upper.millisToMicros() - scrollUs, 0L).toDouble() / trimDuration * totalWidth).roundToInt(), totalWidth)
        playerPositionX = leftPointerX
        invalidate()
    }

    fun setThumbs(thumbs: List<Bitmap>) {
        // Hides the animation view only when the list is non-empty.
        if (thumbs.lastOrNull() != null) {
            thumbAnimationView?.visibility = View.GONE
        }
        this.thumbs = thumbs
        invalidate()
    }

    fun setPlayerPosition(positionMs: Long) {
        if (params == null) return
        val offsetUs = (scrollOffset.toDouble() / totalScrollWidth * videoDuration).roundToLong()
        // The inverse of the preview mapping in notifyPositionChanged, without clamping, so
        // positions outside the selection or window are drawn there too.
        playerPositionX = ((positionMs.millisToMicros() - offsetUs).toDouble() / trimDuration * fullWidth).roundToInt()
        invalidate()
    }

    /**
     * Added as a child; its size is set on the next onSizeChanged.
     */
    fun setThumbAnimationView(view: View) {
        thumbAnimationView = view
        addView(view)
    }

    fun setTrimmerState(isActive: Boolean) {
        val currentColor = if (isActive) activeColor else inactiveColor
        linePaint.color = currentColor
        // An active trimmer gets an empty state set and an inactive one state_activated, so the
        // border drawable selects its look from that state.
        borderLine.setState(if (isActive) IntArray(0) else intArrayOf(android.R.attr.state_activated))
        handlePaint.color = accentColor
        applyTint(leftPointer, currentColor)
        applyTint(rightPointer, currentColor)
        invalidate()
    }

    companion object {
        const val MODE_IDLE = 0
        const val MODE_MOVE_LEFTPOINTER = 1
        const val MODE_MOVE_RIGHTPOINTER = 2
        const val MODE_MOVE_PRIVIEW = 3
        const val MODE_MOVE_CONTAINER = 4
    }
}
