package app.transitions

import android.content.Context
import android.view.View
import app.media.gallery.ViewFactory

/**
 * Supplies a plain empty view where no timeline placeholder is shown.
 */
class EmptyTimelineHolder : ViewFactory {
    override fun createView(context: Context): View = View(context)
}
