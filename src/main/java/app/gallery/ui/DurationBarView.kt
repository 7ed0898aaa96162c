/*
 * Draws a bar whose laid-out width stands for a length of time, clipped to a rounded rectangle
 * rebuilt on each size change. setDuration sets the width directly as duration times msPerPixel.
 * The one kept ValueAnimator serves two modes: startWidthAnimation grows the width from 0 over 200
 * ms, while prepareRecording builds an animator that is never started and is moved only by setting
 * its play time. Only the animator built last is kept, so seekForward and the recording calls act
 * on whichever mode ran most recently.
 */
package app.gallery.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import kotlin.math.roundToInt

internal class DurationBarView constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0,
) : View(context, attr, defStyle) {

    companion object {
        private const val ANIMATION_DURATION_MODE_PROGRESS = 200L
    }

    private var animator: ValueAnimator? = null
    private val clipPath = Path()

    /**
     * Stays -1 until setDuration runs.
     */
    var durationMs = -1L
    var msPerPixel = 0.0

    private var recording = false

    var cornerRadius = 0
        set(value) {
            field = value
            requestLayout()
        }

    private fun updateWidth(animator: ValueAnimator) {
        val width = animator.animatedValue as Int
        layoutParams = LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    private fun updateDuration(animator: ValueAnimator) {
        val duration = animator.animatedValue as Int
        setDuration(duration.toLong())
    }

    fun seekForward(time: Long) {
        val animator = animator ?: return
        if (animator.currentPlayTime < time) {
            animator.currentPlayTime = time
        }
    }

    fun startWidthAnimation(ratio: Double) {
        // The target is a share of the current measured width, e.g. 400 px at ratio 0.25 gives 100
        // px; before the first measure pass the target is 0.
        animator = ValueAnimator.ofInt(0, (measuredWidth * ratio).toInt()).apply {
            duration = ANIMATION_DURATION_MODE_PROGRESS
            interpolator = LinearInterpolator()
            addUpdateListener(::updateWidth)
        }
        animator?.start()
    }

    override fun draw(canvas: Canvas) {
        canvas.clipPath(clipPath)
        super.draw(canvas)
    }

    fun prepareRecording(duration: Long) {
        // The animated value equals elapsed milliseconds, so each play time set by
        // setRecordingProgress or finishRecording maps straight to a duration for setDuration.
        animator = ValueAnimator.ofInt(0, duration.toInt()).apply {
            this.duration = duration
            interpolator = LinearInterpolator()
            addUpdateListener(::updateDuration)
        }
        recording = true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        clipPath.reset()
        clipPath.addRoundRect(
            RectF(0f, 0f, width.toFloat(), height.toFloat()),
            cornerRadius.toFloat(), cornerRadius.toFloat(), Path.Direction.CW,
        )
    }

    fun setColor(color: Int) = setBackgroundColor(color)

    fun setDuration(duration: Long) {
        // Example: 3000 ms with msPerPixel 0.05 gives a width of 150 px.
        val newDuration = (duration * msPerPixel).roundToInt()
        durationMs = duration
        layoutParams = LinearLayout.LayoutParams(newDuration, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun setRecordingProgress(time: Long) {
        if (recording) {
            animator?.currentPlayTime = time
        }
    }

    fun finishRecording(time: Long) {
        recording = false
        val animator = animator ?: return
        // Snaps to the end when less than time remains, e.g. duration 10000, played 9800, time
        // 300: 200 < 300, so the bar jumps to 10000.
        if (animator.duration - animator.currentPlayTime < time) {
            animator.currentPlayTime = animator.duration
        }
    }
}
