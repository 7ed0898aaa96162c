package app.ui

import android.animation.Animator

/**
 * Start and end must be implemented; cancel, repeat and onAnimationEvent default to no-ops.
 */
interface AnimationListener : Animator.AnimatorListener {
    fun onAnimationEvent(animation: Animator) = Unit

    override fun onAnimationStart(animation: Animator)

    override fun onAnimationEnd(animation: Animator)

    override fun onAnimationCancel(animation: Animator) = Unit

    override fun onAnimationRepeat(animation: Animator) = Unit
}
