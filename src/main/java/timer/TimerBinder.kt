package timer

import app.R
import camera.Navigator
import camera.TimerButtonBinder
import camera.TimerEntry
import camera.TimerStateProvider
import com.fenriro.sdk.core.ui.widget.TitledImageView
import java.util.concurrent.TimeUnit

/**
 * The timer button steps through the provider's timers: each press picks the one after the
 * current (after the last, the first again), shows its seconds on the button and opens it.
 */
class TimerBinder(private val timerStateProvider: TimerStateProvider) : TimerButtonBinder {

    override fun bind(onFinic: Navigator, timerEntry: TimerEntry, timerBtn: TitledImageView) {
        val timers = timerStateProvider.getTimers()
        if (timers.isEmpty()) return
        val next = timers[(timers.indexOf(timerEntry) + 1) % timers.size]
        val seconds = TimeUnit.MILLISECONDS.toSeconds(next.durationMs).toInt()
        timerBtn.setDescription(timerBtn.context.getString(R.string.timer_seconds, seconds))
        onFinic.openTimer(next)
    }
}
