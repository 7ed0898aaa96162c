package gesture

import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Tracks the distance between the first two pointers (pinch) and reports it as a scale.
 *
 * [Listener.onScale] gets the change since the previous event, [Listener.onLongPressScale] the
 * change since the pinch began; begin and end are reported under each name callers use.
 */
class LongPressDetector(private val listener: Listener) : TouchTracker() {

    private var startSpan = 0f
    private var lastSpan = 0f
    /** True from the start of a pinch until a pointer of the pair is lifted */
    var isScaling = false
        private set

    private fun span(ev: MotionEvent): Float {
        var first = ev.findPointerIndex(activePointerId)
        var second = ev.findPointerIndex(secondaryPointerId)
        if (first < 0 || second < 0 || first == second) {
            first = 0
            second = 1
        }
        if (ev.pointerCount < 2) return 0f
        return hypot(ev.getX(first) - ev.getX(second), ev.getY(first) - ev.getY(second))
    }

    private fun end() {
        if (isScaling) {
            isScaling = false
            listener.onLongPressEnd()
            listener.onMoveEnd()
            listener.onScaleEnd()
        }
        startSpan = 0f
        lastSpan = 0f
    }

    override fun onTouchEvent(ev: MotionEvent) {
        super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN -> {
                end()
                startSpan = span(ev)
                lastSpan = startSpan
            }
            MotionEvent.ACTION_MOVE -> {
                if (!multiTouch || startSpan <= 0f || ev.pointerCount < 2) return
                val span = span(ev)
                if (!isScaling && abs(span - startSpan) > getDefaultTouchSlop()) {
                    isScaling = true
                    listener.onLongPressStart()
                    listener.onMoveBegin()
                    listener.onScaleStart()
                }
                if (isScaling && lastSpan > 0f && span > 0f) {
                    listener.onScale(span / lastSpan)
                    listener.onLongPressScale(span / startSpan)
                    lastSpan = span
                }
            }
            MotionEvent.ACTION_POINTER_UP -> if (ev.pointerCount <= 2) end()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> end()
        }
    }

    interface Listener {
        /** Change of the pinch distance since the previous event */
        fun onScale(scale: Float) {}

        /** Change of the pinch distance since the pinch began */
        fun onLongPressScale(scaleFactor: Float) {}

        fun onMoveBegin() {}

        fun onMoveEnd() {}

        fun onLongPressStart() {}

        fun onLongPressEnd() {}

        fun onScaleStart() {}

        fun onScaleEnd() {}
    }
}
