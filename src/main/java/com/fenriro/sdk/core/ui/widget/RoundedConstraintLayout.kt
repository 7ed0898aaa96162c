/*
 * A constraint layout that clips its children to a rounded rectangle covering its full bounds. The
 * path is rebuilt whenever the size changes or cornerRadius is set, and it is applied in
 * dispatchDraw.
 */
package com.fenriro.sdk.core.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.BlurViewStyleable

class RoundedConstraintLayout @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attr, defStyle) {

    var cornerRadius = 0
        set(value) {
            field = value
            // The path is rebuilt at the current size, which a layout pass alone leaves unchanged.
            onSizeChanged(width, height, width, height)
            invalidate()
        }

    private val path = Path()

    init {
        val a = context.obtainStyledAttributes(attr, BlurViewStyleable.RoundedConstraintLayout)
        // An absent attribute gives 0, which means a plain rectangular clip.
        cornerRadius = a.getDimensionPixelSize(BlurViewStyleable.RoundedConstraintLayout_corner_radius, 0)
        a.recycle()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Clipping here rather than in onDraw affects children only. The layout's own background
        // is drawn before dispatchDraw and is not clipped.
        canvas.clipPath(path)
        super.dispatchDraw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        path.reset()
        val rectF = RectF(0.0f, 0.0f, width.toFloat(), height.toFloat())
        path.addRoundRect(rectF, cornerRadius.toFloat(), cornerRadius.toFloat(), Path.Direction.CW)
    }
}
