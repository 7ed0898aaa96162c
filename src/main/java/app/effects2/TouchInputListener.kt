package app.effects2

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import app.render.TouchHandler
import effect.text.TouchParams

/**
 * Turns the touches on the preview into the effect's touch phases: every pointer of the event,
 * keyed by its pointer id, in view pixels.
 */
class TouchInputListener(private val handler: TouchHandler) : View.OnTouchListener {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val touches = HashMap<Long, TouchParams>()
        for (i in 0 until event.pointerCount) {
            val id = event.getPointerId(i).toLong()
            touches[id] = TouchParams(event.getX(i), event.getY(i), id)
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> handler.onTouchesBegan(touches)
            MotionEvent.ACTION_MOVE -> handler.onTouchesMoved(touches)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> handler.onTouchesEnded(touches)
            MotionEvent.ACTION_CANCEL -> handler.onTouchesCancelled(touches)
            else -> return false
        }
        return true
    }
}
