/*
 * Supplies the TimerBinder implementation for the TimerButtonBinder interface.
 */
package camera

import timer.TimerBinder

fun createTimerBinder(timerStateProvider: TimerStateProvider): TimerButtonBinder {
    return TimerBinder(timerStateProvider)
}
