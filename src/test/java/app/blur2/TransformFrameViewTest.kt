/*
 * Drives TransformFrameView with hand-built multi-touch events and checks that a two-finger spread
 * resizes its first child. It also checks that the frame moves to keep its centre and records the
 * order of the ActionCallback calls. The frame sits inside a FrameLayout set as the activity's
 * content, and it is measured before any touch is dispatched.
 */
package app.blur2

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransformFrameViewTest {

    private val start = SystemClock.uptimeMillis()

    /**
     * Makes an event with one finger pointer per x value, each with pointer id equal to its index
     * and y fixed at 50. Every event shares the same down time, start.
     */
    private fun event(action: Int, vararg xs: Float): MotionEvent {
        val props = Array(xs.size) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(xs.size) { i -> MotionEvent.PointerCoords().apply { x = xs[i]; y = 50f } }
        // After the coordinates come meta state 0, button state 0, precision 1 by 1, then device
        // id, edge flags, source and flags, all 0.
        return MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, xs.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    @Test
    fun pinchScalesTheBlurFrameAroundItsCentre() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val frame = TransformFrameView(activity, TransformFrameView.BorderType.Rectangle, ViewGroup.LayoutParams(200, 100))
        val calls = mutableListOf<String>()
        frame.actionCallback = object : TransformFrameView.ActionCallback {
            override fun onActionStart() { calls += "start" }
            override fun onActionEnd() { calls += "end" }
            override fun onTap() { calls += "tap" }
            override fun onTransform() { calls += "transform" }
        }
        activity.setContentView(FrameLayout(activity).apply { addView(frame) })
        frame.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

        frame.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50f))
        // The pointer index shifted into the action bits marks pointer 1 as the one going down, at
        // x = 150, so the fingers start 100 px apart.
        frame.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50f, 150f))
        // The fingers move from 100 px apart to 200 px apart: twice the size.
        frame.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 0f, 200f))

        val content = frame.getChildAt(0).layoutParams
        // The 200 x 100 content doubled by the spread gives 400 x 200.
        assertEquals(400 to 200, content.width to content.height)
        // Grown by 200 x 100, so the frame moves by half of it to keep its centre.
        assertEquals(-100f to -50f, frame.x to frame.y)
        // Lifts pointer 1 first, then the last finger, which ends the gesture.
        frame.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0f, 200f))
        frame.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 0f))
        // The move gives one transform callback, recorded before start and end, and no tap is
        // recorded for this gesture.
        assertEquals(listOf("transform", "start", "end"), calls)
    }
}
