package camera

import com.fenriro.sdk.core.ui.widget.TitledImageView

interface TimerStateProvider {
    fun getTimers(): List<TimerEntry>
    fun isEnabled(): Boolean = getTimers().isNotEmpty()
    /**
     * The default ignores timerButton and returns the last timer, or null when there is none.
     */
    fun getTimerFor(timerButton: TitledImageView): TimerEntry? = getTimers().lastOrNull()
}
