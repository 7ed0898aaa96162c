/*
 * Draws each effect range as a colored rectangle across the view, treating start and end positions
 * as fractions of the width, all clipped to a rounded rectangle. Touches are reported as fractions
 * of the width, and assigning a new list or corner radius redraws the view.
 */
package com.fenriro.sdk.veui.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import app.editor.TimeLineEntryPosition

/**
 * View represents part of timeline over which effect is applied
 */
internal class TimelineEffectsView @kotlin.jvm.JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : View(context, attrs, defStyle) {

    /**
     * The list is replaced as a whole and never changed here, and each assignment triggers a
     * redraw.
     */
    var effectsList = ArrayList<TimeLineEntryPosition>()
        set(newEffectsList) {
            field = newEffectsList
            invalidate()
        }
    private val fillPaint = Paint()
    private val clipRect = Rect()
    var cornerRadius = 0f
        set(value) {
            field = value
            clipPath.reset()
            // Uses the current size, which is 0 before layout, so onSizeChanged rebuilds the path
            // once a real size is known.
            clipPath.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), value, value, Path.Direction.CW)
            invalidate()
        }
    private val clipPath = Path()
    var onTouchCallback: OnTouchCallback? = null

    override fun onDraw(canvas: Canvas) {
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
        effectsList.forEach {
            fillPaint.color = it.colorInt
            // In right-to-left layouts the range is mirrored: width 400 with start 0.25 and end
            // 0.5 draws 100..200 left-to-right but 200..300 right-to-left.
            val se = if (layoutDirection == LAYOUT_DIRECTION_LTR) {
                (it.startPosition * width).toInt() to
                    (it.endPosition * width).toInt()
            } else {
                width - (it.endPosition * width).toInt() to
                    width - (it.startPosition * width).toInt()
            }
            // Sets left, top 0, right and bottom height, so each range spans the full height of
            // the view.
            clipRect[se.first, 0, se.second] = height
            canvas.drawRect(clipRect, fillPaint)
        }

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

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            // A fraction of the width, which can fall outside 0..1 when a drag leaves the view.
            val position = it.x / width
            when (it.action) {
                MotionEvent.ACTION_DOWN -> onTouchCallback?.onTouchDown(position)
                MotionEvent.ACTION_MOVE -> onTouchCallback?.onTouchMove(position)
                MotionEvent.ACTION_UP -> onTouchCallback?.onTouchUp(position)
                else -> {
                    // Other actions, such as cancel, are only logged and reach no callback.
                    Log.e("TimelineEffectsView", "wrong motion effect")
                }
            }
        }
        // Consumes every event, so the rest of a gesture after ACTION_DOWN keeps arriving here.
        return true
    }

    interface OnTouchCallback {
        fun onTouchDown(position: Float)
        fun onTouchMove(position: Float)
        fun onTouchUp(position: Float)
    }
}
