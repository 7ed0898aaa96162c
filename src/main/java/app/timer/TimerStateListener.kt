package app.timer

import camera.TimerEntry

/**
 * Told which countdown timer the user picked.
 */
interface TimerStateListener {
    fun onTimerStateSelected(state: TimerEntry)
}
