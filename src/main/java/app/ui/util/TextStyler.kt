package app.ui.util

import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * Draws the text box of the text editor: a rounded fill of [backgroundColor] behind the text.
 * [textRadius] pads the text inside the box, [backgroundRadius] rounds its corners.
 */
object TextStyler {

    fun applyStyle(textView: TextView, @ColorRes backgroundColor: Int, textRadius: Float, backgroundRadius: Float) {
        textView.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = backgroundRadius
            setColor(ContextCompat.getColor(textView.context, backgroundColor))
        }
        val padding = textRadius.toInt()
        textView.setPadding(padding, padding, padding, padding)
    }
}
