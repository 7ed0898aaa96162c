/*
 * Reports how far a tracked pointer has moved from its down position, starting once the movement
 * exceeds the touch slop. It does not call the base class's onTouchEvent, so here multiTouch means
 * a drag is underway; onMove sets it and reset clears it on up or cancel. Deltas are measured from
 * the origin, not from the previous event.
 */
package gesture

import android.view.MotionEvent
import kotlin.math.abs

/**
 * Tracks the change of one pointer
 *
 */
class DragDetector(private val listener: DragListener) : TouchTracker() {

    private var pointerId = MotionEvent.INVALID_POINTER_ID
    private var downX = 0f
    private var downY = 0f

    private fun onDown(ev: MotionEvent) {
        downX = ev.x
        downY = ev.y
        pointerId = ev.getPointerId(0)
    }

    private fun onMove(ev: MotionEvent) {
        val index = ev.findPointerIndex(pointerId)
        // The tracked pointer is not part of this event.
        if (index == -1) return

        val x = ev.getX(index)
        val y = ev.getY(index)

        val deltaX = x - downX
        val deltaY = y - downY

        // Once dragging has started, every move reports. For example, down at (100,100) and a move
        // to (103,108) give deltaY 8, which exceeds 5, so (3,8) is sent.
        if (multiTouch || abs(deltaX) > getDefaultTouchSlop() || abs(deltaY) > getDefaultTouchSlop()) {
            multiTouch = true
            listener.onDrag(
                deltaX, deltaY,
                ev.rawX, ev.rawY
            )
        }
    }

    private fun onSecondaryUp(ev: MotionEvent) {
        // Picks the lowest-index pointer other than the lifted one and makes its position the new
        // origin.
        val index = findNextPointerIndex(ev, -1, ev.actionIndex)
        if (index >= 0) {
            downX = ev.getX(index)
            downY = ev.getY(index)
            pointerId = ev.getPointerId(index)
        }
    }

    override fun onTouchEvent(ev: MotionEvent) {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                onDown(ev)
            }
            MotionEvent.ACTION_MOVE -> {
                onMove(ev)
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                reset()
            }
            MotionEvent.ACTION_POINTER_UP -> {
                onSecondaryUp(ev)
            }
        }
    }

    override fun reset() {
        super.reset()
        pointerId = MotionEvent.INVALID_POINTER_ID
        downX = 0f
        downY = 0f
    }

    interface DragListener {

        fun onDrag(distanceX: Float, distanceY: Float, rawX: Float, rawY: Float)
    }
}
