/*
 * Checks TimerPresenter's countdown: starting it from a TimerEntry, reusing one timer view,
 * stopping on cancel, and the upper limit on its length.
 */
package app.progress

import camera.TimerEntry
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TimerPresenterTest {

    @Test
    fun countdownRunsOnTheOneTimerViewAndStopsOnCancel() {
        val presenter = TimerPresenter()
        val view = presenter.createView(RuntimeEnvironment.getApplication())

        presenter.setTimerBinder(TimerEntry(3_000))
        assertTrue(presenter.isRunning)
        // A second createView call returns the very same view instance.
        assertTrue(view === presenter.createView(RuntimeEnvironment.getApplication()))

        presenter.cancel()
        assertFalse(presenter.isRunning)
    }

    @Test
    fun countdownsLongerThanTenSecondsAreRefused() {
        val presenter = TimerPresenter()
        // 10 000 ms is still accepted and one millisecond more throws, so the limit is inclusive.
        presenter.setTimerBinder(TimerEntry(10_000))
        assertThrows(IllegalArgumentException::class.java) { presenter.setTimerBinder(TimerEntry(10_001)) }
    }
}
