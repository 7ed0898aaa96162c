/*
 * Routes view clicks through a throttle; with a null throttle the click is ignored.
 */
package app.media2

import android.view.View

fun View.setThrottledClickListener(throttle: ClickThrottle?, onClick: (View) -> Unit) {
    setOnClickListener { view -> handleClick(throttle, onClick, view) }
}

private fun handleClick(throttle: ClickThrottle?, onClick: (View) -> Unit, view: View) {
    throttle?.throttleClick(view, onClick)
}
