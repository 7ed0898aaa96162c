/*
 * Robolectric tests of three camera-screen rules: where a side-by-side preset puts the camera
 * picture, how the timer button's binding labels and opens timers, and where a touch on the
 * duration timeline lands. Each test builds its own objects and checks public results, so no state
 * passes between tests.
 */
package camera

import android.graphics.Rect
import android.util.Size
import android.view.MotionEvent
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.R
import com.fenriro.sdk.cameraui.ui.widget.VideoDurationTimeline
import com.fenriro.sdk.core.ui.widget.TitledImageView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import timer.TimerBinder

@RunWith(RobolectricTestRunner::class)
class CameraLayoutRulesTest {

    @Test
    fun sideBySideLayoutPutsTheCameraInTheLeftHalfUntilTheSidesAreSwapped() {
        val preset = ShapePreset.RightRectPreset()
        // The layout is rebuilt on each call, so the rect read after applyAction reflects the
        // preset's new state. The first param is the camera's. A 1080x1920 picture in a 540 px
        // half is 960 tall, and (1920 - 960) / 2 = 480 gives the 480..1440 span.
        fun cameraRect() = preset.createLayout().params.first().drawData(Size(1080, 1920), Size(1080, 1920)).rect

        // a portrait picture fills its half's width, centred in height
        assertEquals(Rect(0, 480, 540, 1440), cameraRect())
        // Pins the exact set the preset reports as excluded, before the toggle is applied
        // directly.
        assertEquals(setOf(Actions.ToggleAlign, Actions.AlignBottom), preset.getExcludedActions())
        preset.applyAction(Actions.ToggleAlign)
        // The same 540x960 rect moves right by the half width, from 0..540 to 540..1080.
        assertEquals(Rect(540, 480, 1080, 1440), cameraRect())
    }

    @Test
    fun timerButtonStepsToTheNextTimerAndWrapsAround() {
        // The list order matters: the binder steps from each timer to the one after it.
        val timers = listOf(TimerEntry(3_000), TimerEntry(10_000))
        val binder = TimerBinder(object : TimerStateProvider {
            override fun getTimers() = timers
        })
        val opened = mutableListOf<TimerEntry>()
        val navigator = object : Navigator {
            override fun showDialog(dialog: Fragment, tag: String) = Unit
            override fun openTimer(timer: TimerEntry) { opened += timer }
        }
        // A real TitledImageView is used so that its titledImageText child exists for
        // findViewById.
        val button = TitledImageView(RuntimeEnvironment.getApplication())

        // The asserts show that binding 3 s labels the button with the following timer, 10 s. Each
        // bind also opens the next timer, and binding the last one wraps back to the first, which
        // is why opened ends as the reversed list.
        binder.bind(navigator, timers[0], button)
        assertEquals("10s", button.findViewById<TextView>(R.id.titledImageText).text.toString())
        binder.bind(navigator, timers[1], button)
        assertEquals(timers.reversed(), opened)
    }

    @Test
    fun handsFreeCursorStopsAtTheRecordedEdge() {
        // 3 s to 60 s over 570 px: 100 ms a pixel from the 3 s minimum
        val timeline = VideoDurationTimeline(RuntimeEnvironment.getApplication()).apply {
            minDurationMs = 3_000
            maxDurationMs = 60_000
            recordedDurationMs = 10_000
            // Layout gives the view its 570 px width. The pixel-to-time mapping depends on it:
            // (60000 - 3000) / 570 = 100 ms per pixel.
            layout(0, 0, 570, 40)
        }

        // A down at x = 0 maps to the 3 s minimum. The cursor is held at the 10 s already
        // recorded, so the request becomes 10_000 rather than 3_000.
        timeline.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 20f, 0))

        assertEquals(10_000L, timeline.requestedDurationMs)
    }
}
