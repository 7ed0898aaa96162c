/*
 * Contract for rate-limiting clicks around a stored last-click time.
 */
package app.media2

import android.view.View

interface ClickThrottle {

    fun setLastClickTime(time: Long)

    fun isClickAllowed(): Boolean

    fun throttleClick(view: View, onClick: (View) -> Unit)

}
