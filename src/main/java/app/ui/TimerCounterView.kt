/*
 * Draws a centered seconds counter that counts up or down for a given number of milliseconds,
 * pulsing its size and alpha each second. startAnimation schedules a java.util.Timer task every
 * millisecond on a background thread. Each tick updates text, size and alpha, then posts
 * invalidate to the UI thread, and onDraw paints that state. Listener callbacks are posted to the
 * main handler at each full second and at the end, while start and cancel notify directly on the
 * caller's thread.
 */
package app.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import java.util.Timer
import java.util.TimerTask

class TimerCounterView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attr, defStyle) {

    private var animatorListener: AnimationListener? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val paint = TextPaint()
    private var baselineOffset = 0f

    private var text: String = ""
    private var elapsed: Int = 0
    private var tickCount: Int = 0
    private var timer: Timer? = null
    private var isAnimating = false
    private var textAlpha: Int = 255
    private var textSize: Float = 120f
    private var textColor: Int = Color.WHITE
    /**
     * The size onDraw uses; it is rewritten on every tick from the pulse curve.
     */
    private var currentTextSize: Float = 0f

    init {
        context.obtainStyledAttributes(
            attr,
            R.styleable.TimerCounterAnimationView,
        ).apply {
            // Defaults to 120 pixels when the attribute is absent.
            textSize = getDimensionPixelSize(R.styleable.TimerCounterAnimationView_timerCounterTextSize, 120).toFloat()
            textColor = getColor(R.styleable.TimerCounterAnimationView_timerCounterTextColor, Color.WHITE)
            currentTextSize = textSize
            recycle()
        }

        paint.apply {
            textSize = this@TimerCounterView.textSize
            color = textColor
            isAntiAlias = true
            style = Paint.Style.FILL
            textAlign = Paint.Align.CENTER
        }

        // Ascent is negative, so half of descent plus ascent is the offset that, subtracted from
        // the vertical center, centers the glyphs; it is computed once from the initial size.
        baselineOffset = (paint.descent() + paint.ascent()) / 2
    }

    fun startAnimation(duration: Long, isCountDown: Boolean) {
        // elapsed counts ticks since start and tickCount counts ticks within the current second;
        // both are written from the timer thread.
        elapsed = 0
        tickCount = 0
        isAnimating = true
        animatorListener?.onAnimationStart(ValueAnimator())
        // Cancels any earlier run so that only one timer drives the view.
        timer?.cancel()
        timer = Timer().apply {
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    if (elapsed < duration) {
                        // After 1000 ticks the pulse restarts and the listener is notified on the
                        // main thread.
                        if (tickCount >= 1000) {
                            currentTextSize = textSize
                            tickCount = 0
                            mainHandler.post {
                                animatorListener?.onAnimationEvent(ValueAnimator())
                            }
                        }
                        currentTextSize = getTextSizeForTimerProgress(tickCount,textSize)
                        textAlpha = getAlphaForTimerProgress(tickCount)

                        // Uses integer division. With duration 3000, counting down gives 4 at
                        // elapsed 0, 3 for elapsed 1 to 1000, 2 up to 2000 and 1 up to 2999;
                        // counting up gives 1 for elapsed 0 to 999, then 2 up to 1999.
                        val newText = if (isCountDown) {
                            ((duration + 1000 - elapsed) / 1000).toString()
                        } else {
                            ((elapsed + 1000) / 1000).toString()
                        }
                        text = newText

                        // View.post runs invalidate on the UI thread, because this code runs on
                        // the timer thread.
                        post { invalidate() }
                        tickCount += 1
                        // The period is 1 ms at a fixed rate, so elapsed tracks milliseconds as
                        // closely as the timer keeps up.
                        elapsed += 1
                    } else {
                        // Calling cancel from inside the task lets this run finish and schedules
                        // no further runs.
                        stopTimer()
                        mainHandler.post {
                            animatorListener?.onAnimationEnd(ValueAnimator())
                        }
                    }
                }
            }, 0, 1)
        }
    }

    private fun stopTimer() {
        isAnimating = false
        timer?.cancel()
        timer = null
    }

    fun cancelAnimation() {
        stopTimer()
        // Unlike the end path, this notifies synchronously on the calling thread.
        animatorListener?.onAnimationCancel(ValueAnimator())
    }

    fun isAnimating(): Boolean = isAnimating

    fun setAnimating(isAnimating: Boolean) {
        this.isAnimating = isAnimating
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.textSize = currentTextSize
        paint.alpha = textAlpha
        // Paint.Align.CENTER makes width/2 the horizontal center; height/2 uses integer division.
        canvas.drawText(text, width / 2f, (height / 2) - baselineOffset, paint)
    }

    fun setAnimatorListener(animatorListener: AnimationListener?) {
        this.animatorListener = animatorListener
    }

    /**
     * Acts as a step: alpha is 0 for the first 200 ticks of each second and 255 afterwards. For
     * example, tick 150 gives 0 and tick 500 gives (1000/1000)*255 = 255.
     */
    private fun getAlphaForTimerProgress(input: Int): Int {
        val alphaMax = 1000
        val alphaMin = 0

        val computedAlpha: Int = when {
            input < 200 -> alphaMin
            else -> alphaMax
        }

        return ((computedAlpha / alphaMax.toFloat()) * 255).toInt()
    }

    /**
     * Returns a scale of textSize. It grows linearly for ticks 0 to 249 (tick 125 gives 500/1000,
     * half size), holds full size up to 900, then shrinks 0.2% per tick. Tick 999 gives (1000 -
     * 198)/1000, about 80% of textSize.
     */
    private fun getTextSizeForTimerProgress(input: Int, textSize: Float): Float {
        val sizeMax: Int = 1000
        val computedTextSize = when {
            input < 250 -> input * 4
            input > 900 -> return ((sizeMax - ((input - 900) * 2)).toFloat() / sizeMax) * textSize
            else -> sizeMax
        }

        return (computedTextSize.toFloat() / sizeMax) * textSize
    }
}
