/*
 * A FrameLayout that holds one centred image view, with a settable icon and icon size.
 */
package views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView

/**
 * Round marker between two video ranges that shows the icon of the transition between them
 */
class TransitionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val iconView = AppCompatImageView(context).apply {
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        // The icon takes its drawable state (pressed, selected) from this frame, so state-list
        // icons follow the marker.
        isDuplicateParentStateEnabled = true
    }

    init {
        addView(iconView)
    }

    /**
     * This swaps in new square layout params but keeps the centre gravity that the original params
     * set.
     */
    fun setIconSize(size: Int) {
        iconView.layoutParams = LayoutParams(size, size, Gravity.CENTER)
    }

    fun setIcon(@DrawableRes iconRes: Int) {
        iconView.setImageResource(iconRes)
    }
}
