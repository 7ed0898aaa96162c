/*
 * Accepts a click only after more than the animation duration, read once at construction, has
 * passed since the last accepted one.
 */
package app.media2

import android.os.SystemClock
import android.view.View
import app.ui.AnimationConfig

class DebouncedClick : ClickThrottle {

    private var lastClickTime: Long = 0L
    private val debounceConfig = AnimationConfig.getCurrentDuration()

    override fun setLastClickTime(time: Long) {
        lastClickTime = time
    }

    /**
     * Strict comparison: with 300 ms, a click exactly 300 ms later is rejected.
     */
    override fun isClickAllowed(): Boolean =
        SystemClock.elapsedRealtime() - lastClickTime() > debounceConfig.millis

    override fun throttleClick(view: View, onClick: (View) -> Unit) {
        if (isClickAllowed()) {
            setLastClickTime(SystemClock.elapsedRealtime())
            onClick(view)
        }
    }

    fun lastClickTime(): Long = lastClickTime

}
