/*
 * Models the screen's states as a sealed hierarchy, so a when over them can cover every case. Nine
 * variants carry a ControlsState that defaults to a fresh one, and CountdownState and TimedState
 * also hold a TimerEntry.
 */
package camera.viewmodel

import camera.TimerEntry

sealed class ScreenState {
    class IdleState(val states: ControlsState = ControlsState()) : ScreenState()

    class PausedState(val states: ControlsState = ControlsState()) : ScreenState()

    class CountdownState(
        val timerEntry: TimerEntry,
        val states: ControlsState = ControlsState()
    ) : ScreenState()

    class RunningState(val states: ControlsState = ControlsState()) : ScreenState()

    class LoadingState(val states: ControlsState = ControlsState()) : ScreenState()

    class ErrorState(val states: ControlsState = ControlsState()) : ScreenState()

    class ReadyState(val states: ControlsState = ControlsState()) : ScreenState()

    class TimedState(
        val timerEntry: TimerEntry,
        val states: ControlsState = ControlsState()
    ) : ScreenState()

    /**
     * StoppedState is an object, so it is one shared instance and has no ControlsState. The class
     * variants are not data classes, so they compare by identity.
     */
    object StoppedState : ScreenState()

    class FinishedState(val states: ControlsState = ControlsState()) : ScreenState()

    /** A shared idle instance that no view model state is, so by identity every state differs from it. */
    companion object { val Idle = IdleState() }
}
