/*
 * Lays out a horizontal row of left pointer, content view and right pointer, where the pointers
 * are image handles shown only while the view is selected. Each child carries an effectDragMode
 * tag, and the shared touch listener copies the touched child's tag into this view's own
 * effectDragMode, so setPointerActivated knows which part was grabbed. The x property is shifted
 * by the left pointer's width, so callers position the content rather than the handle. Touches on
 * a hidden pointer's area are refused.
 */
package app.timeline.gesture

import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.children
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineEffectsContainerView

class TimelinePointersView(
    val leftPointerDrawableResId: Int,
    val rightPointerDrawableResId: Int,
    val contentView: View,
    context: Context,
) : LinearLayout(context) {

    /**
     * The left pointer is always the first child, which pointerWidth relies on.
     */
    lateinit var leftPointer: View
    private lateinit var rightPointer: View

    /**
     * Pointer bounds in this view's coordinates, refreshed on every layout and checked by
     * dispatchTouchEvent.
     */
    private val leftHitRect = Rect()
    private val rightHitRect = Rect()

    /**
     * Shared by all three children. It records which part was touched, and on ACTION_DOWN on a
     * handle it triggers this view's long click. Returning false leaves the event to normal
     * handling.
     */
    private val touchListener = OnTouchListener { view, e ->
        effectDragMode = view.effectDragMode

        if (e.actionMasked == MotionEvent.ACTION_DOWN && (view == leftPointer || view == rightPointer)) {
            performLongClick()
        }
        false
    }

    /**
     * Pairs with setX: reading x adds back the pointer width that setX subtracted. With a 20 px
     * pointer, setX(100f) places the view at 80 and getX reports 100.
     */
    override fun getX() = super.getX() + pointerWidth

    init {
        orientation = HORIZONTAL

        // setupPointer reads contentView.layoutParams.height, so contentView must already have
        // layout params when this view is constructed.
        leftPointer = ImageView(context).also {
            it.setupPointer(TimelineEffectsContainerView.EffectDragMode.LEFT_POINTER)
        }
        rightPointer = ImageView(context).also {
            it.setupPointer(TimelineEffectsContainerView.EffectDragMode.RIGHT_POINTER)
        }

        contentView.effectDragMode = TimelineEffectsContainerView.EffectDragMode.EFFECT
        addView(leftPointer)
        addView(contentView, contentView.layoutParams)
        addView(rightPointer)

        // Handles start INVISIBLE rather than GONE, so they keep their width and the content does
        // not shift when selection changes.
        setPointersVisibility(false)

        // Set after all three children are added, so each one, including contentView, reports its
        // tag through the shared listener.
        for (child in children) {
            child.setOnTouchListener(touchListener)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        leftPointer.getHitRect(leftHitRect)
        rightPointer.getHitRect(rightHitRect)
    }

    /**
     * Apart from init, selection is the only thing that shows or hides the handles.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        setPointersVisibility(selected)
    }

    /**
     * Stores x minus the left pointer's width. Before the first layout, or while a layout is
     * pending, that width may be 0 or stale, so the shift is applied again once after the next
     * layout.
     */
    override fun setX(x: Float) {
        super.setX(x - pointerWidth)
        if (!ViewCompat.isLaidOut(this) || isLayoutRequested) {
            addOnLayoutChangeListener(
                object : OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // Removed first so the adjustment runs for the next layout only, not for
                        // every later one.
                        v.removeOnLayoutChangeListener(this)
                        super@TimelinePointersView.setX(x - pointerWidth)
                    }
                }
            )
        } else {
            super.setX(x - pointerWidth)
        }
    }

    /**
     * A touch inside a hidden handle's area returns false and goes unhandled here; other touches
     * dispatch normally. Because && binds tighter than ||, each side pairs one rect with its own
     * pointer.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (leftHitRect.contains(ev.x.toInt(), ev.y.toInt())
            && leftPointer.visibility != View.VISIBLE
            || (rightHitRect.contains(ev.x.toInt(), ev.y.toInt())
                    && rightPointer.visibility != View.VISIBLE)
        ) {
            return false
        }

        return super.dispatchTouchEvent(ev)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Children are measured with an unspecified width so each takes its natural size. The view
        // then reports their summed width and the content's height; for example, two 24 px
        // pointers around 300 px of content give 348 px.
        super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec)

        setMeasuredDimension(
            leftPointer.measuredWidth + rightPointer.measuredWidth + contentView.measuredWidth,
            contentView.measuredHeight
        )
    }

    /**
     * Acts only on the pointer last recorded by the touch listener. If the content was touched, or
     * nothing has been touched yet, it does nothing.
     */
    fun setPointerActivated(activated: Boolean) {
        when (effectDragMode) {
            TimelineEffectsContainerView.EffectDragMode.LEFT_POINTER -> leftPointer.isActivated =
                activated
            TimelineEffectsContainerView.EffectDragMode.RIGHT_POINTER -> rightPointer.isActivated =
                activated
            else -> return
        }
    }

    /**
     * Sizes a handle twice as wide as its drawable and as tall as contentView's layout height.
     * Only LEFT_POINTER and RIGHT_POINTER are accepted; any other mode throws.
     */
    private fun ImageView.setupPointer(dragMode: TimelineEffectsContainerView.EffectDragMode) {
        val resourceId = when (dragMode) {
            TimelineEffectsContainerView.EffectDragMode.LEFT_POINTER -> leftPointerDrawableResId
            TimelineEffectsContainerView.EffectDragMode.RIGHT_POINTER -> rightPointerDrawableResId
            else -> throw IllegalArgumentException("Not supported type")
        }
        // Throws if getDrawable returns null for the resource.
        val drawable = requireNotNull(ContextCompat.getDrawable(context, resourceId))

        // h is the raw layout-param value of contentView; the handle uses it both as its own
        // height and for centring.
        val h = this@TimelinePointersView.contentView.layoutParams.height

        layoutParams =
            LayoutParams(
                drawable.intrinsicWidth * 2,
                h
            )

        val intrinsicWidth: Int = drawable.intrinsicWidth
        val intrinsicHeight: Int = drawable.intrinsicHeight

        // Centres the drawable vertically: with h of 60 and a 20 px tall drawable, top is 20.
        val top = (h - drawable.intrinsicHeight).toFloat() / 2f

        val sourceRect = Rect(0, 0, intrinsicWidth, intrinsicHeight)
        val traceEdgeRect = RectF(sourceRect)
        val viewRect =
            RectF(
                0f,
                top,
                intrinsicWidth * 2f,
                top + intrinsicHeight
            )

        // MATRIX is required for the imageMatrix set below to take effect.
        scaleType = ImageView.ScaleType.MATRIX
        val scaleTo = when (dragMode) {
            TimelineEffectsContainerView.EffectDragMode.LEFT_POINTER -> Matrix.ScaleToFit.END
            TimelineEffectsContainerView.EffectDragMode.RIGHT_POINTER -> Matrix.ScaleToFit.START
            else -> throw IllegalArgumentException("Not supported type")
        }

        val matrix = Matrix()
        // The scale is min(2w/w, h/h) = 1, so the drawable keeps its size and is only moved. END
        // puts the left handle in the right half of its box, next to the content, and START puts
        // the right handle in the left half.
        matrix.setRectToRect(traceEdgeRect, viewRect, scaleTo)

        imageMatrix = matrix

        setImageDrawable(drawable)
        // Tags this child so the touch listener can tell which handle was touched.
        effectDragMode = dragMode
    }

    /**
     * Width of the first child, the left pointer; it is 0 until that child has been laid out.
     */
    private val pointerWidth: Int get() = getChildAt(0).width

    /**
     * INVISIBLE keeps the handles' space in the layout while they are hidden.
     */
    private fun setPointersVisibility(isSelected: Boolean) {
        leftPointer.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
        rightPointer.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
    }

}
