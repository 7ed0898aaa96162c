package app.ui.util

import android.view.View

/**
 * Sets the layout height in px and requests a new layout; a view without layout params is left
 * unchanged.
 */
fun View.setHeight(height: Int) {
    layoutParams?.let {
        it.height = height
        layoutParams = it
    }
}

/**
 * Replaces only the bottom padding; the other sides keep their values.
 */
fun View.setBottomPadding(bottom: Int) {
    setPadding(paddingLeft, paddingTop, paddingRight, bottom)
}
