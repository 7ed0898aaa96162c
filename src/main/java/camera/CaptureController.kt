/*
 * Starts, pauses and cancels capture, optionally reporting animation and using a timer entry.
 */
package camera

import app.media.gallery.ViewFactory
import app.ui.AnimationListener

interface CaptureController : ViewFactory {
    fun startCapture(animationListener: AnimationListener?)
    fun cancel()
    fun setTimerBinder(timerEntry: TimerEntry)
    fun pause()
}
