/*
 * Builds and shows a transparent options popup with edit and delete entries, placed just under an
 * anchor view. Each entry dismisses the popup before it runs its caller-supplied action. Touches
 * outside the popup can close it. The popup is sized to half the screen width and is returned
 * already showing.
 */
package app.drafts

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
import app.resources.EditorIds
import app.resources.LayoutIds
import app.ui.PopupFactory

class DraftOptionsPopupFactory: PopupFactory {
    override fun createPopup(
        parent: View,
        anchor: View,
        doOnFirstAction: () -> Unit,
        doOnSecondAction: () -> Unit
    ): PopupWindow {
        val popup = PopupWindow(anchor.context)
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val layout =
            LayoutInflater.from(anchor.context).inflate(LayoutIds.popupDraftOptions, null) as ConstraintLayout
        popup.contentView = layout
        popup.isOutsideTouchable = true
        // The edit entry runs the first action and the delete entry runs the second.
        popup.contentView.findViewById<TextView>(EditorIds.draftOptionsEditButton)
            .setThrottledClickListener {
                popup.dismiss()
                doOnFirstAction()
            }
        popup.contentView.findViewById<TextView>(EditorIds.draftOptionsDeleteButton)
            .setThrottledClickListener {
                popup.dismiss()
                doOnSecondAction()
            }
        // System display metrics give the full physical screen width, not the window's width; for
        // example, a 1080 px wide screen gives a 540 px popup.
        val widthPixels = Resources.getSystem().displayMetrics.widthPixels * 0.5f
        popup.width = widthPixels.toInt()
        // Show the popup right below the anchor view
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        // Adding the anchor's height to its on-screen top edge gives its bottom edge; an anchor at
        // y=300 with height 48 puts the popup at y=348.
        val anchorPoint = Point(location[0], location[1] + anchor.height)
        popup.showAtLocation(parent, Gravity.NO_GRAVITY, anchorPoint.x, anchorPoint.y)
        return popup
    }

    companion object
}
