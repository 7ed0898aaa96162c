/*
 * Click listener that drops any click arriving within interval milliseconds of the last accepted
 * click and forwards the rest.
 */
package app.ui

import android.os.SystemClock
import android.view.View

class SafeClickListener(
    private val interval: Int,
    private val onSafeCLick: (View) -> Unit
) : View.OnClickListener {
    private var lastClickTime = 0L

    override fun onClick(v: View) {
        // elapsedRealtime is monotonic, so wall-clock changes do not affect throttling.
        if ((SystemClock.elapsedRealtime() - lastClickTime) < interval) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        onSafeCLick(v)
    }
}
