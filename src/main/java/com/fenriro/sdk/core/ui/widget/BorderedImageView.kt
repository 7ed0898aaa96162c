/*
 * Shows an image clipped to a rounded rectangle with a state-driven border drawn on top.
 * Construction reads the corner radius and border drawable from styled attributes. onSizeChanged
 * then builds the clip path and sizes the border to the view. onDraw clips, draws the image and
 * draws the border last. Setting drawBorder switches the border drawable between the activated
 * state and no state, which selects which of its items is painted.
 */
package com.fenriro.sdk.core.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import app.ui.BlurViewStyleable
import app.android.getDrawableOrNull

/**
 * ImageView with border on selection and rounded corners.
 * Use [cornerRadius] to set rounded corners
 * and [borderDrawable] to set custom border on selection
 *
 * @property cornerRadius Border around image radius
 * @property drawBorder if set to true [borderDrawable] will be shown
 */
internal class BorderedImageView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatImageView(context, attr, defStyle) {

    /**
     * Show border around [BorderedImageView]
     */
    var drawBorder: Boolean = false
        set(value) {
            field = value
            // An empty state array makes the StateListDrawable fall back to its stateless item, if
            // it has one.
            val states = if (value) {
                intArrayOf(android.R.attr.state_activated)
            } else {
                intArrayOf()
            }
            borderDrawable.state = states
            invalidate()
        }

    private var cornerRadius: Float = 0f

    private val clipPath = Path()

    private var borderDrawable = StateListDrawable()

    init {
        val array = context.obtainStyledAttributes(attr, BlurViewStyleable.borderedImageView)
        setCornerRadius(array.getDimension(BlurViewStyleable.borderedImageViewCornerRadius, 0f))
        setBorderDrawable(array.getResourceId(BlurViewStyleable.borderedImageViewBorderDrawable, 0))
        array.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        // Clipping before super cuts the image corners, and the border drawn afterwards stays
        // inside the same clip.
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
        borderDrawable.draw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The clip path and the border bounds are set only here, so they follow the size and
        // radius in effect at the last size change.
        clipPath.run {
            reset()
            addRoundRect(
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                cornerRadius,
                cornerRadius,
                Path.Direction.CW
            )
        }

        borderDrawable.setBounds(0, 0, w, h)
    }

    fun setBorderDrawable(@DrawableRes id: Int) {
        // A 0 id or a drawable that is not a state list falls back to an empty StateListDrawable,
        // which draws nothing; the new drawable gets its bounds only in onSizeChanged.
        borderDrawable = (context.getDrawableOrNull(id) as? StateListDrawable) ?: StateListDrawable()
        requestLayout()
    }

    fun setCornerRadius(radius: Float) {
        cornerRadius = radius
        invalidate()
    }
}
