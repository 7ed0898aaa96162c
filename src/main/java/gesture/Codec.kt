package gesture

import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.atan2

/**
 * Rotation detector: tracks the angle of the line through the first two pointers and reports
 * its change in degrees.
 */
class Codec(private val listener: Listener) : TouchTracker() {

    private var lastAngle = Float.NaN
    private var startAngle = Float.NaN
    private var rotating = false

    private fun angle(ev: MotionEvent): Float {
        var first = ev.findPointerIndex(activePointerId)
        var second = ev.findPointerIndex(secondaryPointerId)
        if (first < 0 || second < 0 || first == second) {
            first = 0
            second = 1
        }
        return Math.toDegrees(
            atan2(
                (ev.getY(second) - ev.getY(first)).toDouble(),
                (ev.getX(second) - ev.getX(first)).toDouble()
            )
        ).toFloat()
    }

    private fun end() {
        if (rotating) {
            rotating = false
            listener.onRotateEnd()
        }
        lastAngle = Float.NaN
        startAngle = Float.NaN
    }

    override fun onTouchEvent(ev: MotionEvent) {
        super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN -> {
                end()
                if (ev.pointerCount >= 2) {
                    startAngle = angle(ev)
                    lastAngle = startAngle
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (!multiTouch || lastAngle.isNaN() || ev.pointerCount < 2) return
                val angle = angle(ev)
                if (!rotating && abs(normalize(angle - startAngle)) > MIN_ROTATION_DEGREES) {
                    rotating = true
                    listener.onRotateBegin()
                }
                if (rotating) {
                    listener.onRotate(normalize(angle - lastAngle))
                    lastAngle = angle
                }
            }
            MotionEvent.ACTION_POINTER_UP -> if (ev.pointerCount <= 2) end()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> end()
        }
    }

    // Keeps a change within -180..180, so crossing the ±180 line is not a full turn
    private fun normalize(degrees: Float): Float = when {
        degrees > 180f -> degrees - 360f
        degrees < -180f -> degrees + 360f
        else -> degrees
    }

    interface Listener {
        fun onRotate(degrees: Float)
        fun onRotateBegin()
        fun onRotateEnd()
    }

    companion object {
        private const val MIN_ROTATION_DEGREES = 5f
    }
}
