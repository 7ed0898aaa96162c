package interactive

import android.widget.EditText
import text.TextSnapshot

/**
 * Takes [text] as the field's saved text and puts the cursor after it.
 */
fun EditText.restoreText(text: String) {
    TextSnapshot.save(this, text)
    setSelection(minOf(text.length, length()))
}
