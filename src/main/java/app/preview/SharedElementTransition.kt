/*
 * Zooms one view between a screen rectangle and its own layout bounds. animateEnter computes and
 * saves the transform that maps the view onto the rectangle, applies it, then animates to
 * identity. animateExit animates back to that saved transform and then calls onEnd, so it depends
 * on an earlier animateEnter.
 */
package app.preview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Rect
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator

object SharedElementTransition {

    /**
     * Last transform saved by animateEnter; null until then, which makes animateExit do nothing.
     */
    private var viewTransformation: ViewTransformation? = null

    /**
     * Animation for the view from small to full size
     */
    fun animateEnter(view: View, initialPosRect: Rect, duration: Long) {
        // Screen position of the view's top-left corner, the same frame the rectangle's left and
        // top are compared against.
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val x = location[0]
        val y = location[1]

        // Store information about transformation of view from small to full size
        // It will be used in animateExit to reverse change.
        viewTransformation = ViewTransformation(
            leftDelta = (initialPosRect.left - x).toFloat(),
            topDelta = (initialPosRect.top - y).toFloat(),
            widthScale = initialPosRect.right / view.width.toFloat(),
            heightScale = initialPosRect.bottom / view.height.toFloat(),
        )

        // A top-left pivot keeps that corner fixed while scaling, so the translation deltas alone
        // decide where it sits.
        view.setPivotX(0f);
        view.setPivotY(0f);
        // For example, a rect right of 200 over a view width of 800 gives scaleX 0.25, which is
        // then animated back to 1.
        viewTransformation?.let { vt ->
            view.scaleX = vt.widthScale
            view.scaleY = vt.heightScale
            view.translationX = vt.leftDelta
            view.translationY = vt.topDelta
            view.animate()
                .scaleX(1f).scaleY(1f)
                .translationX(0f).translationY(0f)
                .setInterpolator(AccelerateInterpolator())
                .setDuration(duration)
        }
    }

    /**
     * Animation for the view from full size to small
     */
    fun animateExit(view: View, duration: Long, onEnd: () -> Unit) {
        // Without a prior animateEnter nothing animates and onEnd is never called.
        viewTransformation?.let { vt ->
            view.setPivotX(0f);
            view.setPivotY(0f);
            view.animate()
                .scaleX(vt.widthScale).scaleY(vt.heightScale)
                .translationX(vt.leftDelta).translationY(vt.topDelta)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(duration)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        onEnd()
                    }
                })
        }
    }

    /**
     * Translation offsets and scale factors that map the view onto the starting rectangle.
     */
    private data class ViewTransformation(
        val leftDelta: Float,
        val topDelta: Float,
        val widthScale: Float,
        val heightScale: Float
    )
}
