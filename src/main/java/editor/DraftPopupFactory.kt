/*
 * Builds a popup with two action buttons and shows it at once just below an anchor view. Each
 * button closes the window before running its own callback. The width is a fixed share of the
 * screen, and the returned window is already showing.
 */
package editor

import android.content.res.Resources
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.extensions.setThrottledClickListener
import app.ui.PopupFactory
import editorui.R

class DraftPopupFactory : PopupFactory {

    companion object {}

    override fun createPopup(
        parent: View, anchor: View,
        doOnFirstAction: () -> Unit,
        doOnSecondAction: () -> Unit
    ): PopupWindow {
        val context = anchor.context
        val window = PopupWindow(context)

        //region Background and Content
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val content =
            LayoutInflater.from(anchor.context)
                .inflate(R.layout.details_draft_dialog, null) as ConstraintLayout
        window.contentView = content
        //endregion

        window.isOutsideTouchable = true

        // Dismissing before the callback means the popup is already closed when the action runs.
        content.findViewById<TextView>(R.id.editorDiscardChangesButton).setThrottledClickListener {
            window.dismiss()
            doOnFirstAction()
        }
        content.findViewById<TextView>(R.id.editorUpdateDraftButton).setThrottledClickListener {
            window.dismiss()
            doOnSecondAction()
        }
        // Uses the system display width, not the parent's, so a 1080 px screen gives 702 px.
        window.width = (Resources.getSystem().displayMetrics.widthPixels * 0.65f).toInt()

        // Show the popup right below the anchor, shifted down by the popup offset.
        val anchorLocation = IntArray(2)
        anchor.getLocationOnScreen(anchorLocation)
        val offset = Point(
            anchorLocation[0],
            anchorLocation[1] + anchor.height + anchor.context.resources.getDimensionPixelSize(R.dimen.popup_offset)
        )

        // With NO_GRAVITY, x and y are taken as screen coordinates. For example, an anchor at
        // y=200 with height 48 and an offset of 8 puts the top at 256.
        window.showAtLocation(parent, Gravity.NO_GRAVITY, offset.x, offset.y)

        return window
    }
}
