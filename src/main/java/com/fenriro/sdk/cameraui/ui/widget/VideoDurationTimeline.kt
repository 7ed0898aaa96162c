/*
 * Draws a rounded duration track that spans minDurationMs to maxDurationMs. The recorded part is
 * filled from the left and the rest gets a background colour, with evenly spaced tick bars and a
 * vertical cursor drawn on top. Dragging moves the cursor, which can't go left of the recorded end
 * or past the right edge, and each touch reports the cursor's time through ActionCallback, rounded
 * down to 100 ms. After the first layout the cursor sits at the right edge, so the first request
 * is maxDurationMs rounded down. The duration properties only trigger a redraw, and the reported
 * value is recomputed from touchPosition each time it is read.
 */
package com.fenriro.sdk.cameraui.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat.getColor

import g3.R
import kotlin.math.max
import kotlin.math.min

internal class VideoDurationTimeline @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attr, defStyle) {
    /**
     * Cursor x in pixels; it is the only input to requestedDurationMs.
     */
    private var touchPosition = 0f
    private val backgroundPaint: Paint = Paint()
    private val progressPaint: Paint = Paint()
    private val barWidth: Float
    private val barHeightRatio: Float
    /**
     * Spacing in ms between tick bars; the default is 1000.
     */
    private val stepDurationMs: Long
    private val inactiveBarPaint: Paint = Paint().apply { isAntiAlias = true }
    private val activeBarPaint: Paint = Paint().apply { isAntiAlias = true }
    private val cursorPaint: Paint
    private val cornerRadius: Float
    private val clipPath: Path = Path()
    private val disabledAlpha: Float

    /**
     * Specifies the minimum time that can be set on this view.
     */
    var minDurationMs = 0L
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Specifies the maximum time that can be set on this view.
     */
    var maxDurationMs = 0L
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Determines the end of the recorded area.
     */
    var recordedDurationMs = 0L
        set(value) {
            // Also raises the left limit for dragging, but an existing cursor position is only
            // clamped again on the next touch.
            field = value
            invalidate()
        }

    var onActionCallback: ActionCallback? = null

    init {
        // While the constructor runs the view has not been laid out, so the listener branch is
        // taken. Once the width is known, it puts the cursor at the right edge and reports the
        // result to whatever callback has been set by then.
        if (isLaidOut && !isLayoutRequested) {
            touchPosition = width.toFloat()
            onActionCallback?.onDurationRequested(requestedDurationMs)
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
                    // Removed first so only the first layout resets the cursor.
                    v.removeOnLayoutChangeListener(this)
                    touchPosition = width.toFloat()
                    onActionCallback?.onDurationRequested(requestedDurationMs)
                }
            })
        }
        val attributes = context.obtainStyledAttributes(attr, R.styleable.VideoDurationTimeline)
        backgroundPaint.color = attributes.getColor(
            R.styleable.VideoDurationTimeline_vdl_processed_color, getColor(
                context, R.color.video_duration_timeline_processed
            )
        )
        progressPaint.color = attributes.getColor(
            R.styleable.VideoDurationTimeline_vdl_recorded_color, getColor(
                context, R.color.video_duration_timeline_recorded
            )
        )

        barWidth = attributes.getDimension(
            R.styleable.VideoDurationTimeline_vdl_bar_width,
            context.resources.getDimension(R.dimen.video_duration_timeline_bar_width)
        )
        barHeightRatio = attributes.getFloat(R.styleable.VideoDurationTimeline_vdl_bar_height, 0.2f)
        stepDurationMs = attributes.getInt(R.styleable.VideoDurationTimeline_vdl_step, 1000).toLong()
        inactiveBarPaint.color = attributes.getColor(
            R.styleable.VideoDurationTimeline_vdl_inactive_color, getColor(
                context, R.color.video_duration_timeline_inactive_bar
            )
        )
        activeBarPaint.color = attributes.getColor(
            R.styleable.VideoDurationTimeline_vdl_active_color, getColor(
                context, R.color.video_duration_timeline_active_bar
            )
        )

        val cursorStrokeWidth = attributes.getDimension(
            R.styleable.VideoDurationTimeline_vdl_cursor_width,
            context.resources.getDimension(R.dimen.video_duration_timeline_cursor_width)
        )
        val cursorColor = attributes.getColor(
            R.styleable.VideoDurationTimeline_vdl_cursor_color, getColor(
                context, R.color.video_duration_timeline_cursor
            )
        )
        cursorPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = cursorStrokeWidth
            color = cursorColor
            strokeCap = Paint.Cap.ROUND
        }
        cornerRadius = attributes.getDimension(
            R.styleable.VideoDurationTimeline_vdl_corner_radius,
            context.resources.getDimension(R.dimen.video_duration_timeline_corner_radius)
        )
        disabledAlpha = attributes.getFloat(R.styleable.VideoDurationTimeline_vdl_disabled_alpha, 0.5f)
        attributes.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.clipPath(clipPath)
        // Progress is counted from minDurationMs and clamped to zero while the recorded time is
        // below it.
        val progressWidth = durationToPixels(max(recordedDurationMs - minDurationMs, 0L))
        // The order sets the layering: fill and background first, bars over them, and the cursor
        // last on top.
        drawProgress(canvas, progressWidth)
        drawBackground(canvas, progressWidth)
        drawBars(canvas, progressWidth)
        drawCursor(canvas, touchPosition)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        clipPath.reset()
        clipPath.addRoundRect(
            RectF(0f, 0f, width.toFloat(), height.toFloat()),
            cornerRadius,
            cornerRadius,
            Path.Direction.CW
        )
    }

    private fun drawCursor(canvas: Canvas, startX: Float) {
        // Line ends are inset by half the stroke width so the round caps stay inside the view.
        val px = cursorPaint.strokeWidth / 2
        canvas.drawLine(startX, px, startX, canvas.height - px, cursorPaint)
    }

    private fun drawBackground(canvas: Canvas, startX: Float) {
        canvas.drawRect(startX, 0f, canvas.width.toFloat(), canvas.height.toFloat(), backgroundPaint)
    }

    private fun drawProgress(canvas: Canvas, startX: Float) {
        canvas.drawRect(0f, 0f, startX, canvas.height.toFloat(), progressPaint)
    }

    private fun drawBars(canvas: Canvas, progressWidth: Float) {
        val barHeight = canvas.height * barHeightRatio
        val barVerticalOffset = (canvas.height - barHeight).div(2)
        val timelineWidth = maxDurationMs - minDurationMs
        // Example: min 0, max 10000, step 1000 and width 500 give 10 steps. With barWidth 4, that
        // leaves 500 - 4 * 11 = 456 px of gaps, so padding is 45.6 px and bars 1 to 9 start 49.6
        // px apart. No bar is drawn at either end. The step count uses Long division, so a partial
        // step is dropped.
        val totalActiveBarSpace = canvas.width - (barWidth * (timelineWidth / stepDurationMs + 1))
        val barPadding = totalActiveBarSpace / (timelineWidth / stepDurationMs)
        for (i in 1 until timelineWidth / stepDurationMs) {
            val left = i * barWidth + i * barPadding
            val right = left + barWidth
            // A bar counts as active only when its whole width lies inside the recorded fill.
            val paint = if (right <= progressWidth) activeBarPaint else inactiveBarPaint
            canvas.drawRect(
                left,
                barVerticalOffset,
                right,
                barHeight + barVerticalOffset,
                paint
            )
        }
    }

    private fun pixelsToDuration(x: Float): Long {
        val stepx100ms = 100L
        // Maps x linearly onto min..max, truncates, then rounds down to 100 ms. With width 500,
        // min 2000, max 12000 and x 123, this gives 2460 + 2000 = 4460, reported as 4400.
        return ((x * (maxDurationMs - minDurationMs) / width).toLong() + minDurationMs) / stepx100ms * stepx100ms
    }

    fun durationToPixels(duration: Long): Float {
        // Takes a duration measured from minDurationMs, not an absolute time, and returns 0 while
        // no maximum is set.
        if (maxDurationMs == 0L) return 0f
        return duration * (width.toFloat() / (maxDurationMs - minDurationMs))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled view still consumes touches, but the cursor does not move and nothing is
        // reported.
        if (!isEnabled) {
            return true
        }
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // Stops a scrolling parent from taking over the gesture once it has started here.
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                touchPosition = event.x
                // Clamps the cursor between the recorded end and the right edge. With recorded
                // 3000, min 0, max 10000 and width 500, the left limit is 150 px, so a touch at 80
                // reports 3000. With nothing recorded, the limit is the left edge.
                val borderValue = if (recordedDurationMs == 0L) 0f else durationToPixels(max(recordedDurationMs - minDurationMs, 0L))
                touchPosition = min(max(touchPosition, borderValue), width.toFloat())
                onActionCallback?.onDurationRequested(requestedDurationMs)
                invalidate()
            }

            MotionEvent.ACTION_UP -> {
                // Reports the last clamped position again on release, without reading the up
                // event's coordinates.
                onActionCallback?.onDurationRequested(requestedDurationMs)
                invalidate()
            }

            else -> invalidate()
        }
        return true
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (enabled) 1f else disabledAlpha
    }

    /**
     * Recomputed on every read from touchPosition, so it follows changes to width, min and max
     * without a new touch.
     */
    val requestedDurationMs: Long
        get() = pixelsToDuration(touchPosition)

    interface ActionCallback {
        /**
         * The value is passed in milliseconds.
         */
        fun onDurationRequested(duration: Long)
    }
}
