package app.ui.util

import android.widget.EditText

/**
 * Hides the cursor of the [EditText] and clears its hint and composing text
 */
fun EditText.resetEditText() {
    isCursorVisible = false
    // An empty hint removes the placeholder text.
    hint = ""
    clearComposingText()
}

/**
 * Prepares the [EditText] to allow user to alter the input text
 */
fun EditText.enableEditText() {
    // Enabled first, since a disabled view cannot take focus.
    isEnabled = true
    isCursorVisible = true
    requestFocus()
}
