/*
 * Adds View, RecyclerView and insets helpers for margins, throttled clicks and fading visibility.
 * Both fade helpers share one animator kept as a view tag under ViewIds.visibilityAnimator:
 * createAlphaAnimator stores each new animator there, and the next fade call cancels it before
 * starting from the current alpha. Insets received once through doOnApplyWindowInsets can be
 * handed to applyTopInsetToMargin, which adds the top system inset to the existing margin via
 * setMargins.
 */
package app.extensions

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.recyclerview.widget.RecyclerView
import app.ui.AnimationConfig
import app.ui.AnimationDuration
import app.ui.SafeClickListener
import app.ui.ViewIds

fun View.applyTopInsetToMargin(insets: WindowInsets) {
    // Adds rather than replaces: a 16px top margin with a 24px inset becomes 40px, so a second
    // call stacks the inset again.
    setMargins(top = ((layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0) + insets.systemWindowInsetTop)
}

fun Sequence<View>.applyInsetsToViews(insets: WindowInsets) {
    forEach { it.applyTopInsetToMargin(insets) }
}

fun View.setThrottledClickListener(
        interval: AnimationDuration = AnimationConfig.getCurrentDuration(),
        onClick: (View) -> Unit) {
    // The default interval is read from AnimationConfig on each call, and SafeClickListener
    // receives it in milliseconds.
    setOnClickListener(SafeClickListener(interval.millis) { onClick(it) })
}

fun View.visibility(isVisible: Boolean): Animator {
    // Stops any fade still running on this view so two animators never drive alpha at once; the
    // new fade starts from whatever alpha the old one reached.
    val prevAnimator = getTag(ViewIds.visibilityAnimator) as? Animator
    prevAnimator?.cancel()
    val animator = when (isVisible) {
        true -> createAlphaAnimator(fromAlpha = this.alpha, toAlpha = 1f).apply {
            addListener(object : Animator.AnimatorListener{
                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                    // Made visible as the fade-in begins so the rising alpha can be seen.
                    visibility = View.VISIBLE
                }
            })
        }
        else -> createAlphaAnimator(fromAlpha = this.alpha, toAlpha = 0f).apply {
            addListener(object : Animator.AnimatorListener{
                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                    // GONE is applied only after alpha reaches 0, so the view keeps its layout
                    // space while fading out.
                    visibility = View.GONE
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                }
            })
        }
    }
    // Returned already started; callers may add listeners or cancel it but need not start it.
    animator.start()
    return animator
}

fun View.visibilityInvisible(isVisible: Boolean): Animator {
    val prevAnimator = getTag(ViewIds.visibilityAnimator) as? Animator
    prevAnimator?.cancel()
    val animator = when (isVisible) {
        true -> createAlphaAnimator(fromAlpha = this.alpha, toAlpha = 1f).apply {
            addListener(object : Animator.AnimatorListener{
                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                    visibility = View.VISIBLE
                }
            })
        }
        else -> createAlphaAnimator(fromAlpha = this.alpha, toAlpha = 0f).apply {
            addListener(object : Animator.AnimatorListener{
                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                    // INVISIBLE keeps the hidden view's layout space, unlike the GONE used by
                    // visibility().
                    visibility = View.INVISIBLE
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                }
            })
        }
    }
    animator.start()
    return animator
}

private fun View.createAlphaAnimator(fromAlpha: Float, toAlpha: Float): ValueAnimator {
    val animator = ObjectAnimator.ofFloat(this, "alpha", fromAlpha, toAlpha).apply {
        // This tag is what lets the next visibility or visibilityInvisible call find and cancel
        // this animator.
        setTag(ViewIds.visibilityAnimator, this)
        // Fixed at 250 ms, independent of AnimationConfig.
        duration = 250
        interpolator = getAccelerateInterpolator()
    }
    return animator
}

fun View.doOnApplyWindowInsets(block: (insets: WindowInsets) -> Unit) {
    // The block runs on the first dispatch only, which requestApplyInsets triggers; insets are
    // returned unconsumed so children still get them.
    setOnApplyWindowInsetsListener { _, insets ->
        block(insets)

        // Make sure we don't run the block of code again by resetting the listener
        setOnApplyWindowInsetsListener(null)
        insets
    }
    // Request some insets
    requestApplyInsets()
}

/**
 * Each omitted side keeps its current margin, so setMargins(top = 8) changes only the top; views
 * without MarginLayoutParams are left untouched.
 */
fun View.setMargins(
    left: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0,
    top: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0,
    right: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0,
    bottom: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
) {
    (this.layoutParams as? ViewGroup.MarginLayoutParams)?.run {
        setMargins(left, top, right, bottom)
        // Reassigning the params makes the view lay out again with the new margins.
        layoutParams = this
    }
}

fun View.hideAndDisable() {
    visibility = View.INVISIBLE
    isEnabled = false
}

fun RecyclerView.removeAllItemDecorations() {
    // Index 0 is removed each pass because the remaining decorations shift down.
    while (itemDecorationCount > 0) {
        removeItemDecorationAt(0)
    }
}
