/*
 * Adds a debounced watcher, so callback gets the text delayMs after edits stop.
 */
package app.android

import android.widget.EditText

fun EditText.addDebouncedTextListener(delayMs: Long, callback: ((String) -> Unit)) {
    val textWatcher = DebouncedTextWatcher(delayMs, callback, this)
    this.addTextChangedListener(textWatcher)
}
