package textview

import android.text.Layout
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView

/**
 * The layout alignment that matches the view's horizontal gravity: centre, end (opposite) or,
 * for anything else, normal.
 */
fun TextView.resolveLayoutAlignment(): Layout.Alignment =
    when (Gravity.getAbsoluteGravity(gravity, layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK) {
        Gravity.CENTER_HORIZONTAL -> Layout.Alignment.ALIGN_CENTER
        Gravity.RIGHT -> if (layoutDirection == TextView.LAYOUT_DIRECTION_RTL) Layout.Alignment.ALIGN_NORMAL else Layout.Alignment.ALIGN_OPPOSITE
        Gravity.LEFT -> if (layoutDirection == TextView.LAYOUT_DIRECTION_RTL) Layout.Alignment.ALIGN_OPPOSITE else Layout.Alignment.ALIGN_NORMAL
        else -> Layout.Alignment.ALIGN_NORMAL
    }

/** Sets the text size in pixels. */
fun TextView.applyTextSize(sizePx: Float) = setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
