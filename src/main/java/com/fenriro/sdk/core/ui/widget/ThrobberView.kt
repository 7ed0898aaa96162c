/*
 * Draws a spinning loader made of two layers. The first is a full circle stroked with a sweep
 * gradient and rotated by rotationAngle. The second is a white arc on top, whose start and length
 * follow a ValueAnimator. The animator starts on attach and whenever the view becomes visible, and
 * stops on detach or when hidden. On each frame, onAnimationUpdate moves the arc fields and
 * redraws. The whole view is turned a quarter back so that angle 0 of both arcs points up.
 */
package com.fenriro.sdk.core.ui.widget

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.util.Log
import android.view.View
import app.extensions.cancelRunning
import app.ui.BlurViewStyleable
import app.ui.DimenRes
import app.ui.PipLayoutProvider
import kotlin.math.roundToInt

class ThrobberView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attr, defStyle) {

    /**
     * The animator reads this once, when it is built, so it runs with 2200 ms.
     */
    var duration: Long = 2200

    /**
     * Built on first draw from the measured size at that moment, then kept. The inset by
     * strokeWidth keeps the stroke from being cut at the view's edges.
     */
    private val circleDrawArea by lazy(LazyThreadSafetyMode.NONE) {
        RectF(
            strokeWidth, strokeWidth, measuredWidth - strokeWidth,
            measuredHeight - strokeWidth
        )
    }

    private var arcStart: Int = 0
    private var arcSweep: Int = 0

    private lateinit var gradientColors: IntArray

    private var strokeWidth = 0f
    private var visibleAggregated = false
    private var rotationAngle = (SWEEP_WHOLE / 4)

    private val whitePaint by lazy(LazyThreadSafetyMode.NONE) {
        Paint().apply {
            color = Color.WHITE
            isAntiAlias = true
            style = Paint.Style.STROKE
            // One pixel wider than the gradient ring, so the white arc fully covers the ring
            // beneath it.
            strokeWidth = this@ThrobberView.strokeWidth + 1
        }
    }

    private val gradientPaint by lazy(LazyThreadSafetyMode.NONE) {
        Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = this@ThrobberView.strokeWidth
            // With null positions, SweepGradient spreads the colors evenly around the center. It
            // needs at least two colors, which hasEnoughColors checks.
            shader = SweepGradient(
                measuredWidth / 2f,
                measuredHeight / 2f, gradientColors, null
            )
        }
    }

    private val animator = ValueAnimator().apply {
        // Values run from 0 to 540, one and a half turns, which onAnimationUpdate splits into
        // three phases of 180.
        setIntValues(0, (SWEEP_WHOLE * 1.5).roundToInt())
        repeatCount = ValueAnimator.INFINITE
        duration = this@ThrobberView.duration
        addUpdateListener { animation ->
            onAnimationUpdate(SWEEP_WHOLE / 2, animation)
        }
    }

    init {
        strokeWidth = context.resources.getDimension(DimenRes.throbber_stroke_width)
        gradientColors = context.resources.getIntArray(PipLayoutProvider.throbber_default_gradient_colors)
        // Turns the view a quarter back, so arc angle 0, which the canvas places at 3 o'clock, is
        // drawn at 12 o'clock.
        rotation = -SWEEP_WHOLE / 4f
        val a = context.obtainStyledAttributes(attr, BlurViewStyleable.ThrobberView)
        strokeWidth =
            a.getDimension(BlurViewStyleable.ThrobberView_throbber_stroke_width, strokeWidth)
        // A missing attribute gives 0, and getIntArray then throws NotFoundException, so the
        // default colors stay. A palette of fewer than two colors is also ignored.
        val colorsResourceId = a.getResourceId(BlurViewStyleable.ThrobberView_throbber_circle_colors, 0)
        try {
            val colorPalette = resources.getIntArray(colorsResourceId)
            if (hasEnoughColors(colorPalette)) {
                gradientColors = colorPalette
            }
        } catch (exception: Resources.NotFoundException) {
            Log.w("ThrobberView", "Circle colors resource array not found")
        }
        a.recycle()
    }

    private fun onAnimationUpdate(valueRangeStep: Int, it: ValueAnimator) {
        val animatedValue = it.animatedValue as Int
        // The phase comes from integer division by 180. Phase 0 grows the arc from 1 to 180
        // degrees while the ring turns, phase 1 moves a 181-degree arc, and phase 2 shrinks the
        // arc while the ring holds at 360. For value 450: start 270, sweep 540 − 450 + 1 = 91.
        // Value 540 matches no phase and keeps the previous frame.
        when (animatedValue / valueRangeStep) {
            0 -> {
                arcStart = 0
                arcSweep = animatedValue + 1
                rotationAngle = animatedValue
            }
            1 -> {
                arcStart = animatedValue - valueRangeStep
                arcSweep = valueRangeStep + 1
                rotationAngle = animatedValue
            }
            2 -> {
                arcStart = animatedValue - valueRangeStep
                arcSweep = valueRangeStep * 3 - animatedValue + 1
                rotationAngle = valueRangeStep * 2
            }
        }
        this@ThrobberView.invalidate()
    }

    private fun hasEnoughColors(colors: IntArray) = colors.size >= MIN_COLORS_COUNT

    private fun startAnimation() {
        animator.start()
    }

    private fun stopAnimation() {
        animator.cancelRunning()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnimation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.apply {
            save()
            // Only the gradient ring is rotated. restore() before the white arc keeps arcStart in
            // the view's own angles.
            rotate(rotationAngle.toFloat(), measuredWidth / 2f, measuredHeight / 2f)
            drawArc(
                circleDrawArea, 0f, SWEEP_WHOLE.toFloat(),
                false, gradientPaint
            )
            restore()
            drawArc(
                circleDrawArea, arcStart.toFloat(), arcSweep.toFloat(),
                false, whitePaint
            )
        }
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        // Acting only on a change keeps repeated calls with the same visibility from restarting
        // the animator.
        if (visibleAggregated != isVisible) {
            visibleAggregated = isVisible
            if (isVisible) {
                startAnimation()
            } else {
                stopAnimation()
            }
        }
    }

    companion object {
        private const val MIN_COLORS_COUNT = 2

        private const val SWEEP_WHOLE = 360
    }
}
