/*
 * Turns touches into down, up and move callbacks. Each event is copied into lastEvent. A move
 * event starts a handler loop that reports the newest copy and reposts itself every 30 ms until
 * the touch ends.
 */
package app.blur2

import android.os.Handler
import android.view.MotionEvent
import android.view.View

class TouchListener(private val actionCallback: ActionCallback) : View.OnTouchListener {

	interface ActionCallback {
		fun onDown()
		fun onUp()
		fun onMove(x: Float, y: Float, rawX: Float, rawY: Float)
	}

	private var touching = false
	private var lastEvent: MotionEvent? = null
	private val handler = Handler()

	val isTouching: Boolean
		get() = touching

	override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
		// The previous copy is recycled before it is replaced, so at most one copy is held.
		lastEvent?.recycle()
		lastEvent = MotionEvent.obtain(motionEvent)

		when (motionEvent.actionMasked) {
			MotionEvent.ACTION_DOWN -> {
				touching = true
				actionCallback.onDown()
			}

			MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
				touching = false
				actionCallback.onUp()
			}

			MotionEvent.ACTION_MOVE -> {
				// Clearing pending callbacks first means repeated moves never stack more than one
				// queued runnable.
				handler.removeCallbacksAndMessages(null)
				handler.post(MoveRunnable())
				return true
			}
		}

		return true
	}

	// Reports the last move event and reschedules itself while the touch lasts
	private inner class MoveRunnable : java.lang.Runnable {
		override fun run() {
			val event = lastEvent ?: return
			// An up or cancel clears touching and replaces lastEvent, so the loop stops at its
			// next run.
			if (!isTouching || event.actionMasked != MotionEvent.ACTION_MOVE) {
				return
			}
			actionCallback.onMove(event.x, event.y, event.rawX, event.rawY)

			handler.removeCallbacksAndMessages(null)
			handler.postDelayed(MoveRunnable(), 30)
		}
	}

	companion object
}
