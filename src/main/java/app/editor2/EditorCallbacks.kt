/*
 * Extends the action listener with a close request and a source-selection event that carries a
 * Uri.
 */
package app.editor2

import android.net.Uri
import app.ui.ActionListener2

interface EditorCallbacks : ActionListener2 {

    fun onCloseRequested()

    fun onSourceSelected(uri: Uri)
}
