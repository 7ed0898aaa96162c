/*
 * Drives the drag of one target view. attachTo sets the target and fires onDragStart, and onTouch
 * ignores events from any other view. Moves are not reported directly: each ACTION_MOVE restarts a
 * runnable that replays the latest event copy every 30 ms, so onDragMove keeps firing while the
 * finger holds still. UP or CANCEL reports onDragEnd and clears the target, and any pending run
 * then stops at its next check.
 */
package app.timeline.gesture

import android.os.Handler
import android.view.MotionEvent
import android.view.View

/**
 * A special callback class for the timeline, that helps to control drag'n'drop of video and effects.
 */
class TimelineTouchListener(
    private val callback: ActionCallback,
) : View.OnTouchListener {

    interface ActionCallback {
        fun onDragStart(view: View)
        fun onDragMove(view: View, x: Float, y: Float, rawX: Float, rawY: Float)
        fun onDragEnd(view: View, rawY: Float)
    }

    var targetView: View? = null
        private set
    private var lastEvent: MotionEvent? = null
    /**
     * Handler() binds to the looper of the constructing thread, so this listener must be created
     * on a thread that has one.
     */
    private val repeatHandler: Handler = Handler()

    /**
     * Until this is called, touch events are ignored and return false.
     */
    fun attachTo(view: View) {
        targetView = view
        callback.onDragStart(view)
    }

    fun hasTarget(): Boolean = targetView != null

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (v != targetView) return false

        // The repeat runnable reads its coordinates from a copy of this latest event.
        lastEvent?.recycle()
        lastEvent = MotionEvent.obtain(event)

        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // Clears any pending repeat so only one chain runs; the first onDragMove arrives
                // on a later loop pass, not inside this call.
                repeatHandler.removeCallbacksAndMessages(null)
                repeatHandler.post(DragRepeatRunnable())
                return true
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                if (hasTarget()) {
                    callback.onDragEnd(v, event.rawY)
                }
                targetView = null
                return true
            }
        }

        // Reached only while a target is set, so other actions such as ACTION_DOWN are consumed.
        return hasTarget()
    }

    private inner class DragRepeatRunnable : Runnable {
        override fun run() {
            // Reads the shared latest copy rather than a captured event, so each repeat uses the
            // newest coordinates.
            val event = lastEvent ?: return
            val view = targetView ?: return

            // Ends the chain once the latest event is no longer a move, for example after UP or
            // CANCEL.
            if (event.actionMasked != MotionEvent.ACTION_MOVE) return

            callback.onDragMove(view, event.x, event.y, event.rawX, event.rawY)

            // Reschedules itself every 30 ms, so the callback receives the same coordinates
            // repeatedly while the finger is still.
            repeatHandler.removeCallbacksAndMessages(null)
            repeatHandler.postDelayed(DragRepeatRunnable(), 30L)
        }
    }
}
