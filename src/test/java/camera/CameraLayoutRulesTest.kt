package camera

import android.graphics.Rect
import android.util.Size
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.R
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
        fun cameraRect() = preset.createLayout().params.first().drawData(Size(1080, 1920), Size(1080, 1920)).rect

        // a portrait picture fills its half's width, centred in height
        assertEquals(Rect(0, 480, 540, 1440), cameraRect())
        assertEquals(setOf(Actions.ToggleAlign, Actions.AlignBottom), preset.getExcludedActions())
        preset.applyAction(Actions.ToggleAlign)
        assertEquals(Rect(540, 480, 1080, 1440), cameraRect())
    }

    @Test
    fun timerButtonStepsToTheNextTimerAndWrapsAround() {
        val timers = listOf(TimerEntry(3_000), TimerEntry(10_000))
        val binder = TimerBinder(object : TimerStateProvider {
            override fun getTimers() = timers
        })
        val opened = mutableListOf<TimerEntry>()
        val navigator = object : Navigator {
            override fun showDialog(dialog: Fragment, tag: String) = Unit
            override fun openTimer(timer: TimerEntry) { opened += timer }
        }
        val button = TitledImageView(RuntimeEnvironment.getApplication())

        binder.bind(navigator, timers[0], button)
        assertEquals("10s", button.findViewById<TextView>(R.id.titledImageText).text.toString())
        binder.bind(navigator, timers[1], button)
        assertEquals(timers.reversed(), opened)
    }
}
