/*
 * Navigation contract: shows a dialog fragment under a tag, or opens a timer.
 */
package camera

import androidx.fragment.app.Fragment

interface Navigator {
    fun showDialog(dialog: Fragment, tag: String)

    fun openTimer(timer: TimerEntry)
}
