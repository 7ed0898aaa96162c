/*
 * Caps an EditText at the length given by the textFieldMaxLength integer resource through the
 * parent watcher, and saves a TextSnapshot of the text before each change.
 */
package com.fenriro.sdk.veui.ui.widget

import android.widget.EditText
import app.effects.TextLimitWatcher
import resources.IntegerRes
import text.TextSnapshot

internal class TextFieldWatcher(textField: EditText) :
    TextLimitWatcher(textField, textField.context.resources.getInteger(IntegerRes.textFieldMaxLength)) {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        super.beforeTextChanged(s, start, count, after)
        // No snapshot is taken when this yields null.
        editText.get()?.let {
            TextSnapshot.save(it, s)
        }
    }
}
