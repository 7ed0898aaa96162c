package app.timer

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup

/**
 * The ring shown where the user tapped to focus. One view is made per indicator and reused.
 */
open class FocusIndicator(private val sizePx: Int = 160, private val showMs: Long = 800) {

    private var view: View? = null

    fun getView(context: Context): View = view ?: View(context).apply {
        layoutParams = ViewGroup.LayoutParams(sizePx, sizePx)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setStroke(4, 0xFFFFFFFF.toInt())
        }
        alpha = 0f
        view = this
    }

    /** Stops a running fade so the ring can be moved. */
    fun prepare() {
        view?.animate()?.cancel()
    }

    /** Shows the ring, then fades it out. */
    fun show() {
        view?.run {
            alpha = 1f
            animate().alpha(0f).setStartDelay(showMs).start()
        }
    }
}
