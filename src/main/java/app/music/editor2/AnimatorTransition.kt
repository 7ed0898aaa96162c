/*
 * Implements PlaybackController without running any animation. play reports the animation as ended
 * to the registered listener at once. cancel reports a cancel only while the private animator is
 * running. createView returns a single hidden view.
 */
package app.music.editor2

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import app.media.gallery.PlaybackController
import app.ui.AnimationListener

internal class AnimatorTransition : PlaybackController {

    private var view: View? = null
    private val animator: Animator = ObjectAnimator()
    private var listener: AnimationListener? = null

    override fun setListener(listener: AnimationListener) {
        this.listener = listener
    }

    override fun play() {
        listener?.onAnimationEnd(animator)
    }

    override fun cancel() {
        if (animator.isRunning) {
            listener?.onAnimationCancel(animator)
        }
    }

    override fun createView(context: Context): View =
        view ?: createHiddenView(context)

    /**
     * Storing the new view in the field makes later createView calls return this same GONE
     * instance instead of building another.
     */
    private fun createHiddenView(context: Context) =
        View(context).apply {
            visibility = View.GONE
            view = this
        }
}
