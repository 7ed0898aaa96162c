/*
 * Custom view drawing a round selection marker: an uncheckedColor ring around a disk, which turns
 * checkedColor and shows the serialNumber string when checked. Colors, typeface, fill mode and
 * shadow come from XML attributes read once in init, and every radius is recomputed from the width
 * on each draw. setCheckedAnimated flips the state and starts a 250 ms ValueAnimator whose updates
 * set animatedRadius and redraw. While it runs, onDraw paints a disk of that radius in
 * uncheckedColor over the fill instead of the plain disk.
 */
package com.fenriro.sdk.gallery.ui.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import resources.ColorRes
import resources.StyleableRes

/**
 * Draws a circle with a number inside.
 */
class RadioButtonWithNumber @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Read by onDraw to choose the ring, the radius, the fill color and whether serialNumber is
     * drawn.
     */
    private var checked = false

    private var checkedColor: Int = ContextCompat.getColor(context, ColorRes.radioButtonChecked)
    private var uncheckedColor: Int = ContextCompat.getColor(context, ColorRes.radioButtonUnchecked)
    private var textColor: Int = ContextCompat.getColor(context, ColorRes.radioButtonContent)
    private var strokeColor: Int = ContextCompat.getColor(context, ColorRes.radioButtonContent)
    /**
     * Doubles as the shadow switch: a value of 0 turns applyShadow off and drops every shadow
     * inset.
     */
    private var shadowColor: Int = ContextCompat.getColor(context, ColorRes.radioButtonUnchecked)
    private var typeface: Typeface? = Typeface.DEFAULT
    private val filled: Boolean

    /**
     * SRC mode writes the paint color, alpha included, over what lies beneath instead of blending
     * with it.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC) }
    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Lazy because strokeWidth needs the laid-out width; it is fixed at first use in onDraw and is
     * not updated on later resizes.
     */
    private val circlePaint by lazy(LazyThreadSafetyMode.NONE) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = strokeColor
            style = Paint.Style.STROKE
            strokeWidth = circleRadius - innerCircleRadius
        }
    }

    /**
     * Lazy, so textSize, 1.2 × circleRadius, is fixed when the first number is drawn: 54.6 for
     * width 100 with a shadow.
     */
    private val textPaint by lazy(LazyThreadSafetyMode.NONE) {
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textColor
            textSize = circleRadius * 1.2f
            typeface = this@RadioButtonWithNumber.typeface
            textAlign = Paint.Align.LEFT
        }
    }

    /**
     * Number drawn inside of the main circle when checked
     */
    var serialNumber = ""

    private val textBounds = Rect()

    private var animatedRadius = 0f
    private var animating = false
    private var runningAnimator: ValueAnimator? = null

    @Suppress("MagicNumber")
    private val innerCircleRadius: Float
        get() = if (applyShadow) (width / 2f * 0.82f) - shadowRadius / 2 else width / 2f * 0.82f

    private val horizontalCenter: Float
        get() = width / 2f
    private val verticalCenter: Float
        get() = height / 2f
    /**
     * Every radius derives from the width alone; height only sets verticalCenter. Width 100 gives
     * circleRadius 50 and innerCircleRadius 41, or with a shadow shadowRadius 9, circleRadius 45.5
     * and innerCircleRadius 36.5; the 9-unit band between them is the ring.
     */
    private val circleRadius: Float
        get() = if (applyShadow) width / 2f - shadowRadius / 2 else width / 2f

    @Suppress("MagicNumber")
    private val shadowRadius: Float
        get() = if (applyShadow) width / 2f - width / 2f * 0.82f else 0f
    private val applyShadow: Boolean
        get() = shadowColor != 0

    init {
        // A software layer lets the CLEAR paint erase only this view's own pixels and lets shadow
        // layers on circle paints render.
        setLayerType(LAYER_TYPE_SOFTWARE, null)

        val attributes = context.obtainStyledAttributes(attrs, StyleableRes.RadioButtonWithNumber)
        checkedColor = attributes.getColor(StyleableRes.RadioButtonWithNumber_checkedColor, checkedColor)
        uncheckedColor = attributes.getColor(StyleableRes.RadioButtonWithNumber_uncheckedColor, uncheckedColor)
        textColor = attributes.getColor(StyleableRes.RadioButtonWithNumber_textColor, textColor)
        filled = attributes.getBoolean(StyleableRes.RadioButtonWithNumber_filled, false)
        val typefaceId = attributes.getResourceId(StyleableRes.RadioButtonWithNumber_typeface, -1)
        if (typefaceId > 0) {
            typeface = try {
                ResourcesCompat.getFont(context, typefaceId)
            } catch (e: Resources.NotFoundException) {
                Log.w("Context", "Cannot get font resource", e)
                null
            }
        }
        strokeColor = attributes.getColor(StyleableRes.RadioButtonWithNumber_strokeColor, Color.WHITE)
        shadowColor = attributes.getColor(StyleableRes.RadioButtonWithNumber_shadowColor, shadowColor)
        attributes.recycle()

        // Unselected circles are filled with uncheckedColor
        fillPaint.run {
            color = uncheckedColor
            isDither = true
        }
        ringPaint.color = uncheckedColor
    }

    /**
     * onGrowUpdate and onShrinkUpdate do the same work: store the animator's current value and
     * request a redraw.
     */
    private fun onGrowUpdate(valueAnimator: ValueAnimator) {
        animatedRadius = valueAnimator.animatedValue as Float
        invalidate()
    }

    private fun onShrinkUpdate(valueAnimator: ValueAnimator) {
        animatedRadius = valueAnimator.animatedValue as Float
        invalidate()
    }

    private fun drawMainCircle(canvas: Canvas, radius: Float) {
        fillPaint.color = if (checked) checkedColor else uncheckedColor
        var radiusLocal = radius
        if (applyShadow) {
            fillPaint.setShadowLayer(shadowRadius, 0f, 0f, shadowColor)
            // The disk shrinks by half the stroke: width 100 gives 36.5 − 4.5 = 32 when unchecked,
            // or 45.5 − 4.5 = 41 when checked and not filled.
            radiusLocal -= circlePaint.strokeWidth / 2f
        }
        canvas.drawCircle(
            horizontalCenter,
            verticalCenter,
            radiusLocal,
            fillPaint
        )
    }

    private fun drawRingCircle(canvas: Canvas) {
        if (applyShadow) {
            circlePaint.setShadowLayer(shadowRadius, 0f, 0f, shadowColor)
        }
        // Centering the stroke at inner + stroke / 2 makes the ring span from innerCircleRadius to
        // circleRadius.
        canvas.drawCircle(
            horizontalCenter,
            verticalCenter,
            innerCircleRadius + circlePaint.strokeWidth / 2f,
            circlePaint
        )
    }

    private fun drawSerialNumber(canvas: Canvas?, paint: Paint, serialNumber: String) {
        // The measured glyph box is centered: bounds with left 2, width 12, bottom 0 and height 20
        // draw from x = cx − 8 on baseline y = cy + 10, so the glyphs span cy − 10 to cy + 10.
        paint.getTextBounds(serialNumber, 0, serialNumber.length, textBounds)

        canvas?.run {
            drawText(
                serialNumber,
                horizontalCenter - textBounds.width() / 2f - textBounds.left,
                verticalCenter + textBounds.height() / 2f - textBounds.bottom,
                paint
            )
        }
    }

    private fun drawAnimatingCircle(canvas: Canvas, radius: Float) {
        // In the unchecked branch fillPaint keeps its last assigned color, which after a static
        // checked frame is checkedColor.
        if (checked) {
            fillPaint.color = checkedColor
        } else {
            fillPaint.clearShadowLayer()
        }
        canvas.drawCircle(
            horizontalCenter,
            verticalCenter,
            radius,
            fillPaint
        )
        // Clearing first makes the inner disk show uncheckedColor alone even if it is translucent,
        // since ringPaint blends normally.
        canvas.drawCircle(
            horizontalCenter,
            verticalCenter,
            animatedRadius,
            clearPaint
        )
        canvas.drawCircle(
            horizontalCenter,
            verticalCenter,
            animatedRadius,
            ringPaint,
        )
    }

    /**
     * Runs on becoming checked: animatedRadius falls from innerCircleRadius to 0, so the
     * uncheckedColor disk shrinks away and reveals the checkedColor fill.
     */
    private fun animateSelect() {
        /**
         * Grow to full radius with original color
         */
        animating = true
        ValueAnimator.ofFloat(innerCircleRadius, 0f).apply {
            runningAnimator = this
            duration = 250
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { onShrinkUpdate(it) }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator) {}

                // Also called when setCheckedAnimated cancels this animator, since
                // ValueAnimator.cancel ends it too.
                override fun onAnimationEnd(p0: Animator) {
                    animating = false
                }

                override fun onAnimationCancel(p0: Animator) {}

                override fun onAnimationRepeat(p0: Animator) {}
            })
        }.start()
    }

    /**
     * Runs on becoming unchecked: the uncheckedColor disk grows from 0 to innerCircleRadius over
     * the old fill.
     */
    private fun animateDeselect() {
        /**
         * Shrink to 0 radius
         */
        animating = true
        ValueAnimator.ofFloat(0f, innerCircleRadius).apply {
            runningAnimator = this
            duration = 250
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { onGrowUpdate(it) }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator) {}

                override fun onAnimationEnd(p0: Animator) {
                    animating = false
                }

                override fun onAnimationCancel(p0: Animator) {}

                override fun onAnimationRepeat(p0: Animator) {}
            })
        }.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The ring is skipped only for a checked, non-filled button, whose disk takes circleRadius
        // and covers the ring's band.
        if (checked && filled || !checked) {
            drawRingCircle(canvas)
        }

        val radius = if (checked && !filled) circleRadius else innerCircleRadius

        if (animating) { // animation
            drawAnimatingCircle(canvas, radius)
        } else {
            drawMainCircle(canvas, radius)
        }

        if (checked) {
            drawSerialNumber(canvas, textPaint, serialNumber)
        }
    }

    /**
     * Calling with the same state only redraws, which is how a changed serialNumber gets shown,
     * since its setter does not invalidate.
     */
    fun setCheckedAnimated(isChecked: Boolean) {
        if (checked != isChecked) {
            runningAnimator?.cancel()
            checked = isChecked

            if (isChecked) {
                animateSelect()
            } else {
                animateDeselect()
            }
        } else {
            invalidate()
        }
    }

    /**
     * Sets checked state without animation
     */
    fun setChecked(isChecked: Boolean) {
        // Neither invalidates nor cancels a running animation; the new state shows at the next
        // draw.
        checked = isChecked
    }

    companion object
}
