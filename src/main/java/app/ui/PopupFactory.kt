/*
 * Builds a PopupWindow anchored to a view, reporting show and dismiss through callbacks.
 */
package app.ui

import android.view.View
import android.widget.PopupWindow

interface PopupFactory {
    fun createPopup(
        anchor: View,
        content: View,
        onShow: () -> Unit,
        onDismiss: () -> Unit
    ): PopupWindow
}
