/*
 * Provides no timers; the list is always empty.
 */
package app.progress

import camera.TimerEntry
import camera.TimerStateProvider

class StateListHolder : TimerStateProvider {
    override fun getTimers(): List<TimerEntry> = emptyList()
}
