package gesture

import android.view.MotionEvent
import kotlin.math.hypot

/**
 * Tracks the distance between two pointers and reports it as a scale factor relative to the
 * distance when the second pointer went down
 */
class LongPressDetector(private val listener: Listener) : TouchTracker() {

    /**
     * True from the first reported scale until a pointer of the pair is lifted
     */
    var isScaling: Boolean = false
        private set

    private var startSpan = 0f

    private fun span(ev: MotionEvent): Float {
        val first = ev.findPointerIndex(activePointerId)
        val second = ev.findPointerIndex(secondaryPointerId)
        if (first < 0 || second < 0) return 0f
        return hypot(ev.getX(first) - ev.getX(second), ev.getY(first) - ev.getY(second))
    }

    private fun endScale() {
        if (isScaling) {
            isScaling = false
            listener.onScaleEnd()
        }
        startSpan = 0f
    }

    override fun onTouchEvent(ev: MotionEvent) {
        super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN -> {
                endScale()
                startSpan = span(ev)
            }
            MotionEvent.ACTION_MOVE -> {
                val current = span(ev)
                if (multiTouch && startSpan > 0f && current > 0f) {
                    if (!isScaling) {
                        isScaling = true
                        listener.onScaleStart()
                    }
                    listener.onScale(current / startSpan)
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // Lifting either pointer of the pair ends the pinch.
                val liftedId = ev.getPointerId(ev.actionIndex)
                if (liftedId == activePointerId || liftedId == secondaryPointerId) {
                    endScale()
                    multiTouch = false
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> endScale()
        }
    }

    interface Listener {
        fun onScaleStart() {}

        /**
         * @param scale distance between the pointers divided by their distance at the start
         */
        fun onScale(scale: Float)

        fun onScaleEnd() {}
    }
}
