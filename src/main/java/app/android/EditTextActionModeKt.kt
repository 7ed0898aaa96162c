/*
 * Hides Paste from an EditText's selection menu, and from its insertion menu on API 23 and up. One
 * shared callback removes that item each time the menu is prepared.
 */
package app.android

import android.os.Build
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText

fun EditText.disablePasteMenu() {
    val actionModeCallback = object : ActionMode.Callback {
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.removeItem(android.R.id.paste);  // to disable/remove "Paste" option
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return false
        }

        // Returning true lets the action mode start with the framework's menu.
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
        }
    }

    // The insertion action-mode callback exists only from API 23.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        customInsertionActionModeCallback = actionModeCallback
    }

    customSelectionActionModeCallback = actionModeCallback
}
