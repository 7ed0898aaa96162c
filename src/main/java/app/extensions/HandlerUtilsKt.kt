/*
 * Posts a Kotlin lambda to run on this Handler after the given delay in milliseconds.
 */
package app.extensions

import android.os.Handler

fun Handler.postDelayedAction(delay: Long, action: () -> Unit) {
    postDelayed({ action() }, delay)
}
