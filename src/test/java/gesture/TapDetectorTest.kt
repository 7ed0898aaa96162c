/*
 * Feeds touch sequences through one TapDetector and counts how often its listener fires. Each
 * sequence moves only along x, so whether a release counts as a tap depends only on how far the
 * pointer moved.
 */
package gesture

import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TapDetectorTest {

    private var taps = 0
    private val detector = TapDetector(object : TapDetector.TapListener {
        override fun onTap() {
            taps++
        }
    })

    /**
     * Each pair is an action and an x position. The y stays at 100 and all times are 0, so the
     * sequences differ only in horizontal travel.
     */
    private fun touch(vararg moves: Pair<Int, Float>) = moves.forEach { (action, x) ->
        detector.onTouchEvent(MotionEvent.obtain(0, 0, action, x, 100f, 0))
    }

    @Test
    fun releaseWithinTheSlopIsATapAndADragIsNot() {
        touch(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 105f, MotionEvent.ACTION_UP to 105f)
        assertEquals(1, taps)

        // The same detector gets a second sequence. A 6-pixel move leaves the count at 1 even
        // though the release comes back to the start, so the allowed distance lies between 5 and 6
        // pixels.
        touch(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 106f, MotionEvent.ACTION_UP to 100f)
        assertEquals(1, taps)
    }
}
