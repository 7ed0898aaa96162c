package gesture

import android.view.MotionEvent
import kotlin.math.atan2

/**
 * Tracks the angle of the line between two pointers and reports its change in degrees since the
 * previous move
 */
class RotationDetector(private val listener: Listener) : TouchTracker() {

    private var lastAngle = Float.NaN
    private var rotating = false

    private fun angle(ev: MotionEvent): Float {
        val first = ev.findPointerIndex(activePointerId)
        val second = ev.findPointerIndex(secondaryPointerId)
        if (first < 0 || second < 0) return Float.NaN
        return Math.toDegrees(
            atan2(
                (ev.getY(second) - ev.getY(first)).toDouble(),
                (ev.getX(second) - ev.getX(first)).toDouble()
            )
        ).toFloat()
    }

    private fun endRotation() {
        if (rotating) {
            rotating = false
            listener.onRotateEnd()
        }
        lastAngle = Float.NaN
    }

    override fun onTouchEvent(ev: MotionEvent) {
        super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN -> {
                endRotation()
                lastAngle = angle(ev)
            }
            MotionEvent.ACTION_MOVE -> {
                val current = angle(ev)
                if (multiTouch && !lastAngle.isNaN() && !current.isNaN()) {
                    if (!rotating) {
                        rotating = true
                        listener.onRotateBegin()
                    }
                    // Kept within -180..180 so crossing the +-180 line is a small step.
                    var delta = current - lastAngle
                    if (delta > 180f) delta -= 360f
                    if (delta < -180f) delta += 360f
                    listener.onRotate(delta)
                    lastAngle = current
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                val liftedId = ev.getPointerId(ev.actionIndex)
                if (liftedId == activePointerId || liftedId == secondaryPointerId) {
                    endRotation()
                    multiTouch = false
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> endRotation()
        }
    }

    interface Listener {
        fun onRotate(degrees: Float)
        fun onRotateBegin()
        fun onRotateEnd()
    }
}
