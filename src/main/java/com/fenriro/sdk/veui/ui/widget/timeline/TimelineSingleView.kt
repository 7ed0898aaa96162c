package com.fenriro.sdk.veui.ui.widget.timeline

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * The one selected span of the timeline in single mode. Start and end are scroll positions in
 * pixels; time zero is drawn at the horizontal centre and the span moves left as the timeline
 * scrolls, like the video items of [TimelineVideoContainerView].
 */
internal class TimelineSingleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface TimelineSingleActionCallback {
        fun getEndPosition(): Int
        fun getCurrentPosition(): Int
    }

    private var actionCallback: TimelineSingleActionCallback? = null
    private var startPosition = 0
    private var endPosition = NOT_SET

    private val spanPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(0x80, 0xFF, 0xFF, 0xFF)
    }

    fun setActionCallback(callback: TimelineSingleActionCallback?) {
        actionCallback = callback
        invalidate()
    }

    fun setStartPosition(position: Int) {
        startPosition = position
        invalidate()
    }

    fun setEndPosition(position: Int) {
        endPosition = position
        invalidate()
    }

    /**
     * Back to a span from 0 to the end of the timeline
     */
    fun reset() {
        startPosition = 0
        endPosition = NOT_SET
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val callback = actionCallback ?: return
        val timelineEnd = callback.getEndPosition()
        // The span never reaches past the end of the timeline.
        val end = if (endPosition == NOT_SET) timelineEnd else endPosition.coerceAtMost(timelineEnd)
        val start = startPosition.coerceIn(0, end.coerceAtLeast(0))
        val shift = width / 2f - callback.getCurrentPosition()
        canvas.drawRect(shift + start, 0f, shift + end, height.toFloat(), spanPaint)
    }

    private companion object {
        const val NOT_SET = -1
    }
}
