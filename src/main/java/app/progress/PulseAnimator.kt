/*
 * Plays a pulse on a small view while the camera is in error and stops it once the camera is
 * ready. createView builds one square view, keeps it invisible and reuses it. The AnimatorSet is
 * built lazily on the first onCameraError or onCameraReady and captures whatever view exists at
 * that moment, so createView must run first for the animators to have a target. The view shrinks,
 * springs back to half size, then fades out while growing to full size. The set's listener shows
 * the view when the animation starts and hides it again when it ends or is cancelled.
 */
package app.progress

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.OvershootInterpolator
import camera.CameraCallback
import core.R

class PulseAnimator : CameraCallback {

    /**
     * Built without locking, so the first access must happen on a single thread.
     */
    private val animator: AnimatorSet by lazy(LazyThreadSafetyMode.NONE) { buildAnimatorSet() }
    private var view: View? = null

    override fun createView(context: Context): View {
        return view ?: let {
            return View(context).apply {
                val size = context.resources.getDimensionPixelSize(R.dimen.pulse_view_size)
                layoutParams = ViewGroup.LayoutParams(size, size)
                // The view starts hidden; only the start listener of the animator makes it
                // visible.
                visibility = View.INVISIBLE
                view = this
            }
        }
    }

    private fun buildAnimatorSet(): AnimatorSet {
        val targetView = view
        val presetScaleX = 1f
        val presetScaleY = 1f
        val hideAlpha = 0f
        val hiddenScale = .25f
        val midScale = .5f
        val duration = 150L
        val pause = 1000L

        // first phase
        val animRVX = ObjectAnimator.ofFloat(targetView, View.SCALE_X, presetScaleX, hiddenScale)
        val animRVY = ObjectAnimator.ofFloat(targetView, View.SCALE_Y, presetScaleY, hiddenScale)
        // First phase: over 150 ms both axes shrink from full scale to a quarter.
        val rvXY = AnimatorSet().apply {
            playTogether(animRVX, animRVY)
            setDuration(duration)
        }

        // regrow animators
        val animRVX2 = ObjectAnimator.ofFloat(targetView, View.SCALE_X, hiddenScale, midScale)
        val animRVY2 = ObjectAnimator.ofFloat(targetView, View.SCALE_Y, hiddenScale, midScale)

        // second phase
        val spring = AnimatorSet().apply {
            playTogether(animRVX2, animRVY2)
            interpolator = OvershootInterpolator()
            // Over 350 ms both axes go from a quarter to half scale, briefly overshooting half.
            setDuration(350L)
        }

        // main group
        val mainGroup1 = AnimatorSet().apply {
            playSequentially(rvXY, spring)
        }

        // Alpha runs from 1 to 0, with presetScaleX supplying the opaque value, while the scale
        // grows from half back to full.
        val animIV = ObjectAnimator.ofFloat(targetView, View.ALPHA, presetScaleX, hideAlpha)
        val animIVX = ObjectAnimator.ofFloat(targetView, View.SCALE_X, midScale, presetScaleX)
        val animIVY = ObjectAnimator.ofFloat(targetView, View.SCALE_Y, midScale, presetScaleY)


        val particlesSpecific = AnimatorSet().apply {
            playTogether(animIV, animIVX, animIVY)
            interpolator = AccelerateInterpolator()
            // 150 + 100 gives a 250 ms fade that speeds up as it goes.
            setDuration(duration + 100)
        }

        return AnimatorSet().apply {
            // The fade waits for both a 1000 ms delay animator and mainGroup1 (150 + 350 = 500
            // ms), and both start together. The fade therefore begins at 1000 ms, and the whole
            // set ends at about 1250 ms.
            play(particlesSpecific).after(pause).after(mainGroup1)
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    view?.apply {
                        // Alpha is reset to 1 because the previous run left it at 0.
                        alpha = 1f
                        visibility = View.VISIBLE
                    }
                }

                override fun onAnimationEnd(animation: Animator) {
                    view?.visibility = View.INVISIBLE
                }

                override fun onAnimationCancel(animation: Animator) {
                    view?.visibility = View.INVISIBLE
                }
            })
        }
    }

    override fun onCameraError() {
        animator.start()
    }

    override fun onCameraReady() {
        // Cancelling triggers onAnimationCancel, which hides the view again.
        animator.cancel()
    }
}
