/*
 * Wraps a content frame, drawn with a circle or rectangle border, together with a pointer icon,
 * and lets the user move, resize and tap it. Touches on the frame go to the tap, long-press and
 * drag detectors enabled in ActionConfig. When scaleByIconEnabled is set, the pointer icon's own
 * listener can also resize. Resizing sets contentLayout to a multiple of initialLayoutParams and
 * shifts the view so it grows around its center. The shared flags active and scaled bracket each
 * gesture between onActionStart and onActionEnd, and onMeasure computes the pointer offset that
 * dispatchDraw applies.
 */
package app.blur2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import res.Dimens
import res.DrawableRes
import res.Styleable
import gesture.DragDetector
import gesture.LongPressDetector
import gesture.TapDetector
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * initialLayoutParams is the base size for every scale factor, and its width is also the reference
 * length for the icon gesture.
 */
class TransformFrameView(
    context: Context,
    private val borderType: BorderType,
    private val initialLayoutParams: ViewGroup.LayoutParams,
    private val config: ActionConfig = ActionConfig(),
    attr: AttributeSet? = null,
    defStyle: Int = 0,
) : FrameLayout(context, attr, defStyle) {
    /**
     * Properties initialize in declaration order, so these attributes are still open when
     * pointerView reads them; the init block recycles them afterwards.
     */
    private val styledAttributes = context.obtainStyledAttributes(attr, Styleable.BLUR_EFFECT_VIEW)
    private val contentLayout = FrameLayout(context)
        .apply {
            layoutParams = initialLayoutParams
            foreground = when (borderType) {
                BorderType.Circle -> ContextCompat.getDrawable(context, DrawableRes.BORDER_CIRCLE)
                BorderType.Rectangle -> ContextCompat.getDrawable(context, DrawableRes.BORDER_RECTANGLE)
            }
        }

    /**
     * 45 degrees in radians, so both cos and sin are about 0.707.
     */
    private val DIAGONAL_ANGLE = Math.PI / 4
    private var offsetX = 0f
    private var offsetY = 0f
    /**
     * active is true between onActionStart and onActionEnd; scaled is set by any move or resize,
     * so a start is reported only once something actually changed.
     */
    private var active = false
    private var scaled = false
    /**
     * scale is the factor committed when the last gesture ended, currentScale is the latest factor
     * applied, and lastScale is the last raw fraction, used to drop tiny updates.
     */
    private var scale = 1f
    private var lastScale = 1f
    private var currentScale = 1f
    /**
     * The fraction is relative to the committed scale and is ignored if it moved less than 0.005
     * since the last one, e.g. scale 2 and fraction 1.5 give 3.0, while fraction 3 gives 6, which
     * is clamped to 5.
     */
    private fun setScaleFraction(fraction: Float) {
        if (abs(fraction - lastScale) > 0.005) {
            currentScale = (scale * fraction).coerceIn(SCALE_RANGE)
            applyScale(currentScale)
            lastScale = fraction
        }
    }

    /**
     * value is an absolute factor of the initial size; sizes smaller than the pointer icon are
     * rejected, e.g. initial 200x100 at 1.5 becomes 300x150, and from 200x100 the view moves 50
     * left and 25 up to stay centered.
     */
    private fun applyScale(value: Float) {
        val w = (initialLayoutParams.width * value).roundToInt()
        val h = (initialLayoutParams.height * value).roundToInt()
        if (w < pointerView.measuredWidth || h < pointerView.measuredHeight) {
            return
        }
        val (fw, fh) = contentLayout.layoutParams.run { width to height }
        val (dw, dh) = (w - fw) / 2 to (h - fh) / 2
        contentLayout
            .apply {
                layoutParams = LayoutParams(w, h)
            }
        setX(x - dw)
        setY(y - dh)
        scaled = true
        actionCallback?.onTransform()
    }

    private val tapDetector = TapDetector(listener = object : TapDetector.TapListener {
        override fun onTap() {
            actionCallback?.onTap()
        }
    })

    /**
     * Ending the long press commits currentScale, so the next gesture's fractions start from the
     * new size.
     */
    private val longPressDetector = LongPressDetector(listener = object : LongPressDetector.Listener {
        override fun onLongPressStart() {
            super.onLongPressStart()
        }

        override fun onLongPressEnd() {
            scale = currentScale
        }

        override fun onLongPressScale(scaleFactor: Float) {
            setScaleFraction(scaleFactor)
        }
    })

    /**
     * The drag distance is mapped through this view's transform matrix as a vector, so translation
     * is ignored, before being added to x and y.
     */
    private val moveDetector = DragDetector(listener = object : DragDetector.DragListener {
        override fun onDrag(
            distanceX: Float,
            distanceY: Float,
            positionX: Float,
            positionY: Float
        ) {
            floatArrayOf(distanceX, distanceY).also {
                matrix.mapVectors(it)
            }.let {
                setX(x + it[0])
                setY(y + it[1])
            }
            scaled = true
            actionCallback?.onTransform()
        }
    })

    /**
     * Only attached to the pointer icon when scaleByIconEnabled, but its isTouching flag always
     * takes part in the active-state checks.
     */
    private val touchDetector = TouchListener(
        actionCallback = ScaleGestureListener()
    )

    private val pointerView = ImageView(context)
        .apply {
            setPointerParams(this@apply)
            if (config.scaleByIconEnabled) {
                setOnTouchListener(touchDetector)
            }
        }

    /**
     * Uses the pointer drawable from the styled attribute or the default one, and fits its
     * intrinsic bounds centered into a square of POINTER_SIZE while keeping the aspect ratio;
     * requireNotNull throws if the drawable cannot be loaded.
     */
    private fun setPointerParams(view: ImageView) {
        val id = styledAttributes.getResourceId(Styleable.POINTER, DrawableRes.POINTER)
        val drawable = requireNotNull(ContextCompat.getDrawable(view.context, id))
        val size = view.context.resources.getDimension(Dimens.POINTER_SIZE)
        view.layoutParams = LayoutParams(size.toInt(), size.toInt())
        val source = RectF(Rect(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight))
        val destination = RectF(0f, 0f, size, size)
        view.scaleType = ImageView.ScaleType.MATRIX
        view.imageMatrix = Matrix().apply {
            setRectToRect(source, destination, Matrix.ScaleToFit.CENTER)
        }
        view.setImageDrawable(drawable)
    }

    /**
     * Places the pointer at the offsets computed in the last onMeasure before the children are
     * drawn.
     */
    override fun dispatchDraw(canvas: Canvas?) {
        pointerView.apply {
            setX(offsetX)
            setY(offsetY)
        }
        super.dispatchDraw(canvas)
    }

    var actionCallback: ActionCallback? = null

    /**
     * WRAP_CONTENT lets onMeasure size the view around its children; contentLayout is added first
     * so the pointer draws on top of it.
     */
    init {
        setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        )
        addView(contentLayout)
        addView(pointerView)
        styledAttributes.recycle()
    }

    /**
     * Runs the same state check for every event before it is routed to children, including touches
     * on the pointer icon.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (tapDetector.multiTouch || longPressDetector.multiTouch || moveDetector.multiTouch || touchDetector.isTouching) {
            if (!active && scaled) {
                active = true
                actionCallback?.onActionStart()
            }
        } else if (active) {
            scaled = false
            active = false
            actionCallback?.onActionEnd()
        }
        return super.dispatchTouchEvent(ev)
    }

    fun getContentHeight() = contentLayout.measuredHeight

    fun getContentWidth() = contentLayout.measuredWidth

    fun setContentLayoutParams(params: ViewGroup.LayoutParams) {
        contentLayout.layoutParams = params
    }

    /**
     * After the children are measured, the view grows to fit the pointer centered on a border
     * point. For a 200x100 rectangle with a 40px pointer, the size is 240x140 and the offset is
     * 180,80. For a 200x200 circle, the point is 170.7 on each axis, giving a size of 212 and an
     * offset of 150.7.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val (cw, ch) = contentLayout.run { measuredWidth to measuredHeight }
        val (pw, ph) = pointerView.run { measuredWidth to measuredHeight }
        var (startDrawingX, startDrawingY) = 0f to 0f
        val (totalW, totalH) = when (borderType) {
            is BorderType.Rectangle -> {
                startDrawingX = cw.toFloat()
                startDrawingY = ch.toFloat()

                (cw + pw) to (ch + ph)
            }
            is BorderType.Circle -> {
                // The pointer sits on the circle border at the lower-right diagonal
                val (circleCenterX, circleCenterY) = (cw / 2) to (ch / 2)
                val outerRadius = max(cw, ch) / 2
                val rightBottomX = circleCenterX + (outerRadius * cos(DIAGONAL_ANGLE)).toFloat()
                val rightBottomY = circleCenterY + (outerRadius * sin(DIAGONAL_ANGLE)).toFloat()
                startDrawingX = rightBottomX
                startDrawingY = rightBottomY
                max(cw, (rightBottomX + 1).roundToInt() + pw) to max(ch, (rightBottomY + 1).roundToInt() + ph)
            }
        }
        // Keeps the pointer from starting at negative coordinates when the border point is closer
        // to the edge than half the pointer size.
        offsetX = (startDrawingX - pw / 2).coerceAtLeast(0f)
        offsetY = (startDrawingY - ph / 2).coerceAtLeast(0f)

        setMeasuredDimension(totalW, totalH)
    }

    /**
     * Dragging is skipped while the long-press detector reports multiTouch, so a pinch does not
     * also move the view. The state check runs before and after the drag detector so either change
     * is reported, and returning true keeps the event stream coming.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (config.clickEnabled) {
            tapDetector.onTouchEvent(event)
        }
        if (config.scaleByPinchEnabled) {
            longPressDetector.onTouchEvent(event)
        }
        if (tapDetector.multiTouch || longPressDetector.multiTouch || moveDetector.multiTouch || touchDetector.isTouching) {
            if (!active && scaled) {
                active = true
                actionCallback?.onActionStart()
            }
        } else if (active) {
            scaled = false
            active = false
            actionCallback?.onActionEnd()
        }
        if (longPressDetector.multiTouch) {
            return true
        }
        if (config.moveEnabled) {
            moveDetector.onTouchEvent(event)
        }
        if (tapDetector.multiTouch || longPressDetector.multiTouch || moveDetector.multiTouch || touchDetector.isTouching) {
            if (!active && scaled) {
                active = true
                actionCallback?.onActionStart()
            }
        } else if (active) {
            scaled = false
            active = false
            actionCallback?.onActionEnd()
        }

        return true
    }

    /**
     * Setting scaleX or scaleY resizes the layout instead of the view's draw scale; setting both
     * applies the same size twice, and the second call shifts by zero.
     */
    override fun setScaleX(value: Float) {
        applyScale(value)
    }

    override fun setScaleY(value: Float) {
        applyScale(value)
    }

    /**
     * The pointer icon is shown only while the view is selected.
     */
    override fun setSelected(value: Boolean) {
        super.setSelected(value)
        pointerView.visibility = if (value) {
            VISIBLE
        } else {
            GONE
        }
    }

    /**
     * Each flag gates one input: pinch gates the long-press detector, icon gates the pointer's
     * touch listener, move gates dragging and click gates tapping.
     */
    data class ActionConfig(
        val scaleByPinchEnabled: Boolean = true,
        val scaleByIconEnabled: Boolean = false,
        val moveEnabled: Boolean = true,
        val clickEnabled: Boolean = true,
    )

    /**
     * onActionStart and onActionEnd bracket a gesture that changed something; onTransform fires
     * after each move or resize.
     */
    interface ActionCallback {
        fun onActionStart()
        fun onActionEnd()
        fun onTap()
        fun onTransform()
    }

    /**
     * Turns icon drags into a scale factor. The first move records a start point, with -1 meaning
     * unset, and the straight-line distance from it is negative if either leg is negative. The new
     * width is the initial width plus twice that distance, e.g. width 200 with legs 30,40 gives
     * distance 50, width 300 and ratio 1.5.
     */
    private inner class ScaleGestureListener : TouchListener.ActionCallback {
        private var startX = -1f
        private var startY = -1f
        override fun onDown() {}

        override fun onMove(beforeX: Float, beforeY: Float, afterX: Float, afterY: Float) {
            if (startX == -1f) {
                startX = afterX
            }
            if (startY == -1f) {
                startY = afterY
            }
            val (legX, legY) = (afterX - startX) to (afterY - startY)
            // Moving the pointer left or up shrinks the view
            var sign = 1
            if (legX < 0 || legY < 0) {
                sign = -1
            }
            val changedLegs = sign * hypot(legX, legY)
            // Distances longer than the initial width are ignored, and shrinking below zero width
            // is rejected just below.
            if (changedLegs.absoluteValue > initialLayoutParams.width.toFloat()) {
                return
            }
            val ootPlus = initialLayoutParams.width.toFloat() + changedLegs * 2
            if (ootPlus < 0) {
                return
            }
            val changedRatio = ootPlus / initialLayoutParams.width.toFloat()
            setScaleFraction(changedRatio)
        }

        /**
         * Resets the start point, commits the scale, and re-runs the state check so the action
         * ends once the icon is released.
         */
        override fun onUp() {
            startX = -1f
            startY = -1f
            scale = currentScale
            if (tapDetector.multiTouch || longPressDetector.multiTouch || moveDetector.multiTouch || touchDetector.isTouching) {
                if (!active && scaled) {
                    active = true
                    actionCallback?.onActionStart()
                }
            } else if (active) {
                scaled = false
                active = false
                actionCallback?.onActionEnd()
            }
        }
    }

    sealed class BorderType {
        object Rectangle : BorderType()

        object Circle : BorderType()

    }

    companion object {
        /**
         * Allowed factors relative to initialLayoutParams.
         */
        private val SCALE_RANGE = 0.1f..5.0f
    }
}
