/*
 * Calls onTap on ACTION_UP unless the first pointer moved more than the touch slop from its down
 * position after ACTION_DOWN.
 */
package gesture

import android.view.MotionEvent
import kotlin.math.abs

/**
 * Check if the end move was at the original location
 */
class TapDetector(
    private val listener: TapListener
) : TouchTracker() {

    private var downX = 0f
    private var downY = 0f

    /**
     * Cleared only on ACTION_DOWN, so one move past the slop cancels the tap even if the finger
     * returns.
     */
    private var moved = false

    private fun onDown(ev: MotionEvent) {
        moved = false
        downX = ev.x
        downY = ev.y
    }

    private fun onMove(ev: MotionEvent) {
        val dx = abs(ev.x - downX)
        val dy = abs(ev.y - downY)

        // For example, down at (10,10) and a move to (14,16) give dy 6, which exceeds 5, so no tap
        // is reported.
        if (dx > getDefaultTouchSlop() || dy > getDefaultTouchSlop()) {
            moved = true
        }
    }

    private fun onUp() {
        if (!moved) {
            listener.onTap()
        }
    }

    override fun onTouchEvent(ev: MotionEvent) {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                onDown(ev)
            }
            MotionEvent.ACTION_UP -> {
                onUp()
            }
            MotionEvent.ACTION_MOVE -> {
                onMove(ev)
            }
        }
    }

    interface TapListener {
        fun onTap()
    }
}
