/*
 * Builds animators for a view's alpha and translationY, and runs groups of them together through
 * one AnimatorSet. The alpha and translation builders only configure animators and leave them
 * unstarted. Callers can pass them to playTogether, which starts the set and reports progress
 * through callbacks. The translation animators set translationY themselves on every frame instead
 * of going through a property name.
 */
package app.extensions

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.BaseInterpolator

/**
 * Shared by every animator built in this file and returned by getAccelerateInterpolator.
 */
private val accelerateInterpolator = AccelerateInterpolator()

/**
 * Launches all the animations in the set at once with the given parameters.
 * If the set is empty, the animatorSet is not launched and returns null
 */
fun <T : Animator> Array<T>.playTogether(
    duration: Long = 250,
    onAnimationStart: () -> Unit = {},
    onAnimationEnd: () -> Unit = {},
    startDelay: Long = 0,
    animationInProgressCallback: (inProgress: Boolean) -> Unit ={},
    interpolator: BaseInterpolator = accelerateInterpolator
): AnimatorSet? {
    // An empty array returns null before any set or listener is created, so no callback fires.
    if (size == 0) return null
    val animatorSet = AnimatorSet()
    animatorSet.duration = duration
    animatorSet.startDelay = startDelay
    animatorSet.playTogether(*this)
    animatorSet.addListener(object : Animator.AnimatorListener {
        // Android calls onAnimationEnd after onAnimationCancel; this flag skips that end call, so
        // a cancelled run reports its end and inProgress false only once.
        private var cancelled = false

        override fun onAnimationEnd(animation: Animator) {
            if (cancelled) {
                cancelled = false
                return
            }
            onAnimationEnd()
            animationInProgressCallback(false)

        }

        override fun onAnimationRepeat(animation: Animator) {

        }

        override fun onAnimationCancel(animation: Animator) {
            cancelled = true
            onAnimationEnd()
            animationInProgressCallback(false)
        }

        override fun onAnimationStart(animation: Animator) {
            // Cleared on start, so a flag left over from an earlier cancelled run cannot suppress
            // this run's end callback.
            cancelled = false
            onAnimationStart()
            animationInProgressCallback(true)

        }

    })
    animatorSet.interpolator = interpolator
    animatorSet.start()
    return animatorSet
}

fun View.animateAlpha(alpha: Float): ValueAnimator {
    // Given a single value, the animator runs from the view's current alpha to the target; it is
    // returned unstarted.
    return ObjectAnimator.ofFloat(this, "alpha", alpha).apply {
        duration = 250
        interpolator = accelerateInterpolator
    }
}

fun View.animateAlphaFromTo(fromAlpha: Float, toAlpha: Float): ValueAnimator {
    return ObjectAnimator.ofFloat(this, "alpha", fromAlpha, toAlpha).apply {
        duration = 250
        interpolator = accelerateInterpolator
    }
}

fun Collection<View>.animateAlphaAll(alpha: Float): Array<ValueAnimator> =
    map {
        ObjectAnimator.ofFloat(it, "alpha", alpha).apply {
            duration = 250
            interpolator = accelerateInterpolator
        }
    }.toTypedArray()

fun getAccelerateInterpolator() = accelerateInterpolator

//==================================================================================================
// translationY property
//==================================================================================================

private fun createTranslationAnimator(view: View, yShiftRange: FloatArray): ValueAnimator {
    return ValueAnimator.ofFloat(*yShiftRange).apply {
        interpolator = accelerateInterpolator
        addUpdateListener {
            applyTranslationY(view, it)
        }
    }
}

private fun applyTranslationY(view: View, valueAnimator: ValueAnimator) {
    view.translationY = valueAnimator.animatedValue as Float
}

/**
 * Moves from the current offset down by the view's height: a translationY of 0 and a height of 200
 * give 0 to 200, while slideOut gives 0 to -200.
 */
fun View.slideIn(): ValueAnimator =
    createTranslationAnimator(this, floatArrayOf(translationY, +height + translationY))

fun View.slideOut(): ValueAnimator =
    createTranslationAnimator(this, floatArrayOf(translationY, -height + translationY))

/**
 * Ends and cancels this [Animator] if it is running.
 */
fun Animator.cancelRunning() {
    // Acts only on a running animator; end() jumps to the final values before cancel() is called.
    if (isRunning) {
        end()
        cancel()
    }
}

fun View.translateYBy(yShift: Float): ValueAnimator =
    createTranslationAnimator(this, floatArrayOf(translationY, yShift + translationY))

/**
 * Start and end are absolute, unlike translateYBy, which works relative to the current
 * translationY.
 */
fun View.translateYRange(startPosition: Float, endPosition: Float): ValueAnimator =
    createTranslationAnimator(this, floatArrayOf(startPosition, endPosition))
