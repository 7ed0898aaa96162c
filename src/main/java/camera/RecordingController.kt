/*
 * Controls a recording through dispatched actions, reports lifecycle events, and exposes stop,
 * cancel and recording-state callbacks plus release.
 */
package camera

import app.media.gallery.ViewFactory

interface RecordingController : ViewFactory {
    fun setOnRecordingChange(onRecordingChange: (isRecording: Boolean) -> Unit)


    fun dispatch(action: RecordAction)
    fun handleEvent(event: RecordingEvent)
    fun setOnStop(onStop: () -> Unit)
    fun setOnCancel(onCancel: () -> Unit)
    fun release()

    /**
     * Lifecycle stages passed to handleEvent, from Ready to Stopped.
     */
    sealed class RecordingEvent {
        object Ready: RecordingEvent()
        object Started: RecordingEvent()
        object Paused: RecordingEvent()
        object Resumed: RecordingEvent()
        object Stopped: RecordingEvent()
    }

    // Action sealed class for control actions
    sealed class RecordAction {
        /**
         * Carries both the overall maximum and the duration still available, in milliseconds.
         */
        data class StartRecord(
            val maxDurationMs: Long,
            val availableDurationMs: Long
        ) : RecordAction()

        object Stop : RecordAction()
        object Cancel : RecordAction()
    }
}
