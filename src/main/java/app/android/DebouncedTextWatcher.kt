/*
 * Calls back with a TextView's text once edits pause for delayMs. Each change cancels the pending
 * runnable and afterTextChanged reposts it, so only the post from the last edit survives.
 * Detaching the view from its window cancels any pending dispatch and removes the attach listener.
 */
package app.android

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

class DebouncedTextWatcher(
    private val delayMs: Long,
    private val callback: ((String) -> Unit),
    private val textView: TextView
) : TextWatcher {

    private val delayedRunnable = Runnable { dispatchText() }

    private val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) {
        }

        override fun onViewDetachedFromWindow(view: View) {
            unregister()
        }
    }

    init {
        textView.addOnAttachStateChangeListener(attachListener)
    }

    private fun dispatchText() {
        // Reads the view's text at dispatch time, not the Editable passed to afterTextChanged.
        callback(textView.text.toString())
    }

    private fun unregister() {
        textView.removeCallbacks(delayedRunnable)
        textView.removeOnAttachStateChangeListener(attachListener)
    }

    override fun afterTextChanged(s: Editable?) {
        textView.postDelayed(delayedRunnable, delayMs)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // ignore

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        textView.removeCallbacks(delayedRunnable)
    }
}
