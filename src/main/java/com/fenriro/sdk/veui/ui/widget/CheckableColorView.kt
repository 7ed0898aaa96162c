/*
 * Round colour swatch filled with a solid colour or a gradient. A themed state list drawable is
 * drawn on top and switches to its activated look when the view is activated. Both drawables are
 * resized to the whole view whenever its size changes.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.View
import app.extensions.getResourceIdFromAttr
import resources.R

class CheckableColorView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attr, defStyle) {

    private val gradientDrawable: GradientDrawable = GradientDrawable().apply { shape = GradientDrawable.OVAL }
    /**
     * Null when the themed drawable is not a StateListDrawable, which leaves only the swatch.
     */
    private val stateDrawable: StateListDrawable? =
        context.getDrawable(context.getResourceIdFromAttr(R.attr.checkableColorViewBackground)) as? StateListDrawable

    /**
     * The initial white skips the setter and never reaches the drawable; the fill is only set once
     * colors or color is assigned, and whichever is assigned last decides it.
     */
    var colors: IntArray = intArrayOf(Color.WHITE)
        set(value) {
            field = value
            gradientDrawable.colors = value
        }
    var color: Int = 0
        set(value) {
            field = value
            gradientDrawable.setColor(value)
        }

    override fun onDraw(canvas: Canvas) {
        gradientDrawable.draw(canvas)
        stateDrawable?.draw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        gradientDrawable.setBounds(0, 0, w, h)
        stateDrawable?.setBounds(0, 0, w, h)
    }

    override fun setActivated(activated: Boolean) {
        super.setActivated(activated)
        stateDrawable?.state = if (activated) {
            intArrayOf(android.R.attr.state_activated)
        } else {
            intArrayOf()
        }
        invalidate()
    }
}
