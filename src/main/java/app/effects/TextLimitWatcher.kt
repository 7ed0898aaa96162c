/*
 * Undoes an EditText edit when it makes the text span more than maxLines, restoring the text saved
 * before the change. The view is held weakly, so once it is collected the watcher does nothing.
 */
package app.effects

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import java.lang.ref.WeakReference

open class TextLimitWatcher(
    owner: EditText,
    private val maxLines: Int = 1
) : TextWatcher {

    private val editTextRef: WeakReference<EditText> = WeakReference(owner)
    private var previousText: String = ""

    protected val editText: WeakReference<EditText>
        get() = editTextRef

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        previousText = s.toString()
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val view = editTextRef.get() ?: return

        // Restore the previous text when the line limit is exceeded
        if (view.lineCount > maxLines) {
            // Move cursor back
            val cursor = view.selectionStart - 1
            // setText runs this watcher again with the restored text.
            view.setText(previousText.toCharArray(), 0, previousText.length)
            // Steps the caret back one and limits it to the restored length.
            view.setSelection(if (cursor >= view.length()) view.length() else cursor)
        }
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
