package extensions

import android.view.View
import android.view.ViewGroup

/**
 * Sets margins by layout direction (start/end follow RTL). Sides not named keep their current
 * values; a view without MarginLayoutParams is left unchanged.
 */
fun View.applyMargins(
    start: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart ?: 0,
    top: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0,
    end: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd ?: 0,
    bottom: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
) {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        it.marginStart = start
        it.topMargin = top
        it.marginEnd = end
        it.bottomMargin = bottom
        layoutParams = it
    }
}
