/*
 * Builds animators for a view's bottom margin and its uniform scale, and leaves starting them to
 * callers. The margin animator runs for 250 ms with an accelerate interpolator and is stored in
 * the view's tag under EditorIds.animatorTag. The scale animator starts from the current scaleY
 * and writes each value to both axes.
 */
package app.ui.util

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import app.extensions.getAccelerateInterpolator
import app.extensions.setMargins
import res.EditorIds

fun View.bottomMarginAnimator(
    from: Int,
    to: Int
) = ObjectAnimator
    .ofInt(from, to)
    .apply {
        setTag(EditorIds.animatorTag, this)
        addUpdateListener { updateBottomMargin(it) }
        duration = 250
        interpolator = getAccelerateInterpolator()
    }

private fun View.updateBottomMargin(animator: ValueAnimator) {
    setMargins(
        bottom = animator.animatedValue as Int
    )
}

fun View.scaleAnimator(targetScale: Float) = ValueAnimator
    .ofFloat(
        scaleY,
        targetScale,
    )
    .apply {
        interpolator = getAccelerateInterpolator()
        addUpdateListener { updateScale(it) }
    }

private fun View.updateScale(valueAnimator: ValueAnimator) {
    scaleX = valueAnimator.animatedValue as Float
    scaleY = valueAnimator.animatedValue as Float
}
