package app.interactionviews

import android.widget.EditText

/**
 * Sets [text] when it differs from the field's text, keeping the cursor where it was (or at the
 * end if the new text is shorter). Safe to call from a text watcher of the same field.
 */
fun EditText.setTextPreservingSelection(text: CharSequence?) {
    if (this.text?.toString() == text?.toString()) return
    val selection = selectionStart
    setText(text)
    setSelection(selection.coerceIn(0, length()))
}
