/*
 * Presents a countdown through a single TimerCounterView. createView builds the view once, sizes
 * it from a dimension, centers it, and then reuses it. setTimerBinder checks the duration and
 * starts the view's animation. startCapture only attaches an animation listener and does not start
 * anything. Until createView has run, every call does nothing, because the view reference is null.
 */
package app.progress

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import app.R
import app.extensions.getResourceIdFromAttr
import app.ui.AnimationListener
import app.ui.TimerCounterView
import camera.CaptureController
import camera.TimerEntry

class TimerPresenter : CaptureController {

    private var timerView: TimerCounterView? = null

    val isRunning: Boolean
        get() = timerView?.isAnimating() ?: false

    override fun createView(context: Context): TimerCounterView {
        return timerView ?: let {
            val themedContext =
                ContextThemeWrapper(context, context.getResourceIdFromAttr(R.attr.bnb_timer_style))
            TimerCounterView(themedContext).apply {
                val size =
                    context.resources.getDimensionPixelSize(R.dimen.utils_ui_timer_default_size)
                layoutParams = FrameLayout.LayoutParams(size, size).apply {
                    gravity = Gravity.CENTER
                }
                timerView = this
            }
        }
    }

    override fun startCapture(listener: AnimationListener?) {
        timerView?.setAnimatorListener(listener)
    }

    override fun cancel() {
        if (isRunning) {
            timerView?.cancelAnimation()
        }
    }

    override fun pause() {

    }

    override fun setTimerBinder(state: TimerEntry) {
        // Exactly 10 000 ms is accepted; 10 001 ms throws before any animation starts.
        if (state.durationMs > MAX_TIMER_DURATION_MS) {
            throw IllegalArgumentException("timer duration > 10 sec")
        }

        timerView?.startAnimation(state.durationMs, true)
    }

    companion object {
        private const val MAX_TIMER_DURATION_MS = 10_000L
    }
}
