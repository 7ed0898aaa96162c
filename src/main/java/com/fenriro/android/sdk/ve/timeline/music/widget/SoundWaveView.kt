/*
 * Turns audio samples into a bar-chart wave. setWaveData and the setters store their values and
 * call scheduleUpdate, which posts updateRunnable. Once the view is laid out, updateWave picks a
 * block count from the mode, cancels any running resample and launches getResampleData off the
 * main thread. The averaged list is stored in samples, and invalidate makes onDraw paint one
 * rectangle per entry, scaled to the tallest, below an optional one-line caption. onMeasure sizes
 * the view from the mode, so in MODE_SHORT the width depends on windowDurationMs, blockWidth and
 * blockDurationMs.
 */
package com.fenriro.android.sdk.ve.timeline.music.widget

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.FontRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import app.media2.AudioSamples
import x6.ColorResIds
import x6.Dimens
import x6.Styleable

/**
 * Displays a sound wave as a row of blocks. Supports short and full modes:
 *  - Full (MODE_FULL) - blocks fill the measured width of the view
 *  - Short (MODE_SHORT) - the width follows the window duration, one block per [blockDurationMs]
 */
class SoundWaveView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr), CoroutineScope {

    /**
     * Values read from the displayMode attribute or given to setDisplayMode. updateWave treats any
     * value other than MODE_FULL as short, while onMeasure uses the spec width for unknown values.
     */
    companion object {
        const val MODE_FULL = 0
        const val MODE_SHORT = 1
    }

    /**
     * Last data given to setWaveData; it is null until then, and updateWave returns early while it
     * is null.
     */
    private var waveData: AudioSamples? = null
    /**
     * These three times are set together by setWaveData. getResampleData maps the window start and
     * end onto sample indices, relative to the larger of windowDurationMs and totalDurationMs.
     */
    private var totalDurationMs = 0L
    private var windowDurationMs = 0L
    private var windowStartMs = 0L
    /**
     * The context holds only job and no dispatcher, so launch runs on Dispatchers.Default.
     * Cancelling job's children stops every pending resample.
     */
    override val coroutineContext: CoroutineContext
        get() = job

    /**
     * Averaged amplitudes of [waveData] to display, one per block.
     */
    private var samples = emptyList<Float>()

    /**
     * Sound visualization mode, [MODE_FULL] or [MODE_SHORT]
     */
    private var displayMode = MODE_FULL

    /**
     * Time window of an audio data in ms of one block of sound wave
     */
    private var blockDurationMs = 0.1f

    /** Gap between blocks of sound wave */
    private val blockGap: Int

    /** Width of one block of sound wave */
    var blockWidth = 0f
        /**
         * Changed only through setBlockWidthRes, which reschedules because both the block count
         * and the MODE_SHORT width depend on it.
         */
        private set

    /** Color of one block of sound wave */
    private var blockColor = 0

    /** Text color of [descriptionText] */
    private var descriptionTextColor = 0

    /** Text size of [descriptionText] */
    private var descriptionTextSize = 0

    /** Text visibility of [descriptionText] */
    private var descriptionTextVisibility = 0

    /** Typeface to display text */
    private var typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)

    /** Padding for text from the top of this view */
    private val textPaddingTop: Float

    /** Padding for text from the start of this view */
    private val textPaddingStart: Float

    /** Bottom margin of text related to sound wave visualization */
    private val textBottomMargin: Float

    /**
     * Filled in onDraw by getTextBounds. Its height also decides how much vertical room is left
     * above the blocks.
     */
    private val textBounds = Rect()

    /** Description of the sound wave visualisation to be displayed on the track itself */
    private var descriptionText: String = ""

    /**
     * Only the children of this job are cancelled in the code shown, so the view can launch again
     * after it is reattached.
     */
    private val job = Job()

    /**
     * Posted by scheduleUpdate; because any pending copy is removed first, several changes within
     * one frame lead to a single run.
     */
    private val updateRunnable = Runnable {
        postWhenLaidOut(this)
    }

    private val blockPaint: Paint

    private val textPaint: TextPaint

    init {
        val typedArray = context.obtainStyledAttributes(attrs, Styleable.SoundWaveView)
        // onMeasure needs displayMode and blockDurationMs from the first measure pass in
        // MODE_SHORT, so they are read here.
        displayMode = typedArray.getInteger(Styleable.SoundWaveView_displayMode, MODE_FULL)
        blockDurationMs = typedArray.getFloat(Styleable.SoundWaveView_blockDurationMs, 0.1f)

        // Fixed at 2 px. onDraw subtracts it from blockWidth, so each block is blockWidth - 2 wide
        // and the gap sits at the end of each slot.
        blockGap = 2

        blockWidth = typedArray.getDimensionPixelSize(
            Styleable.SoundWaveView_blockWidth,
            context.resources.getDimensionPixelSize(Dimens.soundWaveBlockWidth)
        ).toFloat()

        blockColor = typedArray.getColor(Styleable.SoundWaveView_blockColor,
            ContextCompat.getColor(context, ColorResIds.soundWaveBlockColor)
        )

        descriptionTextColor = typedArray.getColor(
            Styleable.SoundWaveView_blockTextColor,
            ContextCompat.getColor(context, ColorResIds.soundWaveTextColor)
        )

        descriptionTextSize = typedArray.getDimensionPixelSize(
            Styleable.SoundWaveView_blockTextSize,
            context.resources.getDimensionPixelSize(Dimens.soundWaveTextSize)
        )

        descriptionTextVisibility =
            typedArray.getInt(Styleable.SoundWaveView_blockTextVisibility, View.VISIBLE)

        // -1 means the font attribute is absent. Only a positive id replaces the default bold
        // typeface, and a font that cannot be found sets typeface to null.
        val fontId = typedArray.getResourceId(Styleable.SoundWaveView_blockTextFont, -1)
        if (fontId > 0) {
            typeface = try {
                ResourcesCompat.getFont(context, fontId)
            } catch (exception: Resources.NotFoundException) {
                Log.w("Context", "Cannot get font resource", exception)
                null
            }
        }

        textPaddingTop = typedArray.getDimension(Styleable.SoundWaveView_textPaddingTop, 0f)
        textPaddingStart = typedArray.getDimension(Styleable.SoundWaveView_textPaddingStart, 0f)
        textBottomMargin = typedArray.getDimension(Styleable.SoundWaveView_textBottomMargin, 0f)

        // Recycled after the last read; the paints below use only the values copied out of it.
        typedArray.recycle()

        blockPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = blockColor
            style = Paint.Style.FILL
        }

        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = descriptionTextSize.toFloat()
            style = Paint.Style.FILL
            color = descriptionTextColor
            typeface = this@SoundWaveView.typeface
            // With LEFT alignment, the x passed to drawText (textPaddingStart) marks where the
            // text starts.
            textAlign = Paint.Align.LEFT
        }
    }

    /**
     * Averages absolute values of the [audio] samples within the visible window into about [ratio] blocks
     */
    private suspend fun getResampleData(audio: AudioSamples, ratio: Float) =
        withContext(Dispatchers.Default) {
            // Dividing by the larger duration keeps the window fraction at or below 1 when the
            // window is longer than the track. Example: with 1000 samples, a 10000 ms total and a
            // 2000 ms window starting at 4000 ms, startItem is 400 and endItem is 600.
            val maxDurationMs = max(windowDurationMs, totalDurationMs)
            var startItem =
                min((audio.samples.size.toDouble() * windowStartMs / maxDurationMs).toInt(), audio.samples.lastIndex)

            val endItem = min(
                (audio.samples.size.toDouble() * (windowStartMs + windowDurationMs) / maxDurationMs).toInt(),
                audio.samples.lastIndex
            )

            // nothing to resample when the window maps to a single sample
            if (startItem == endItem) {
                return@withContext emptyList<Float>()
            }

            val result = mutableListOf<Float>()
            var sum = 0
            var level = 0
            // Number of samples per block, at least 1. Continuing the example with ratio 50: 200 /
            // 50 = 4, so the 201 samples from 400 to 600 give 50 averages of 4 samples and one
            // last average of 1 sample.
            val delta = max(1, ((endItem - startItem) / ratio).roundToInt())

            // The loop is inclusive, so endItem is part of the last block.
            while (startItem <= endItem) {
                // The absolute value makes negative and positive peaks count alike.
                sum += abs(audio.samples[startItem].toInt())
                level++
                if (level == delta) {
                    result.add(sum.toFloat() / level)
                    level = 0
                    sum = 0
                }
                startItem++
            }

            // A leftover partial group still becomes a block, averaged over its own count, so the
            // result can have one more entry than ratio.
            if (level != 0) {
                result.add(sum.toFloat() / level)
            }

            return@withContext result
        }

    /**
     * Removing before posting keeps at most one updateRunnable pending.
     */
    private fun scheduleUpdate() {
        removeCallbacks(updateRunnable)
        post(updateRunnable)
    }

    private fun updateWave() {
        val audio = waveData ?: return

        // Block count by mode. In MODE_FULL it is the content width over blockWidth, e.g. 300 px /
        // 6 px = 50. Otherwise it is the window over one block's duration, e.g. 2000 ms / 40 ms =
        // 50.
        val ratio = when (displayMode) {
            MODE_FULL -> {
                (measuredWidth - paddingStart - paddingEnd).toFloat() / blockWidth
            }
            else -> {
                windowDurationMs.toFloat() / blockDurationMs
            }
        }

        // Cancels an earlier resample still in flight, so a superseded withContext result is
        // dropped and never assigned to samples.
        job.cancelChildren()

        launch {
            // samples is assigned on the launch's Default dispatcher; only the invalidate call
            // moves to the main thread.
            samples = getResampleData(audio, ratio)
            withContext(Dispatchers.Main.immediate) {
                invalidate()
            }
        }
    }

    /**
     * Runs updateWave right away only if layout is done and none is pending, because MODE_FULL
     * reads measuredWidth. Otherwise a one-shot listener runs it after the next layout.
     */
    private fun postWhenLaidOut(
        view: SoundWaveView
    ) {
        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
            view.updateWave()
        } else {
            view.addOnLayoutChangeListener(object : OnLayoutChangeListener {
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
                    // Removed before updating so the listener fires only once.
                    v.removeOnLayoutChangeListener(this)
                    view.updateWave()
                }
            })
        }
        // Requested in both branches, because the MODE_SHORT width depends on the values that were
        // just changed.
        view.requestLayout()
    }

    /**
     * Nothing new is drawn until the deferred resample finishes and invalidates.
     */
    fun setWaveData(audio: AudioSamples, totalDurationMs: Long, windowDurationMs: Long, windowStartMs: Long) {
        this.waveData = audio
        this.totalDurationMs = totalDurationMs
        this.windowDurationMs = windowDurationMs
        this.windowStartMs = windowStartMs
        scheduleUpdate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Rebuilds samples after reattaching, since detaching cancels any resample in flight.
        scheduleUpdate()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        job.cancelChildren()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // While the caption is not VISIBLE, textBounds keeps the size it last had, which is zero
        // before any visible draw.
        if (descriptionTextVisibility == View.VISIBLE) {
            textPaint.getTextBounds(
                descriptionText,
                0,
                descriptionText.length,
                textBounds
            )
            // take only 80% of the width
            val endTextIndex = textPaint.breakText(
                descriptionText,
                true,
                width * 0.8f,
                null
            )
            // breakText counted how many leading characters fit into that width, so longer
            // captions are cut without an ellipsis.
            val text = descriptionText.substring(0, endTextIndex)
            // The y value is the baseline; adding the bounds height places the text top near
            // textPaddingTop.
            canvas.drawText(
                text,
                textPaddingStart,
                textPaddingTop + textBounds.height(),
                textPaint
            )
        }

        if (samples.isNotEmpty()) {
            // A zero text height means no caption was measured, so the top padding and bottom
            // margin are not reserved either.
            val textHeightWithPadding = if (textBounds.height() == 0) {
                0f
            } else {
                textBounds.height() + textPaddingTop + textBottomMargin
            }
            val maxBlockHeight = height.toFloat() - paddingBottom - paddingTop - textHeightWithPadding
            val bottom = height.toFloat() - paddingBottom
            // Heights are relative to the loudest block, which reaches maxBlockHeight; with a
            // maximum of 8000, a value of 2000 gets a quarter of that height.
            val delta = samples.max()
            samples.forEachIndexed { i, v ->
                val leftOffset = blockWidth * i + paddingStart
                canvas.drawRect(
                    leftOffset,
                    bottom - min(v / delta * maxBlockHeight, maxBlockHeight),
                    leftOffset + (blockWidth - blockGap),
                    bottom,
                    blockPaint
                )
            }
        }
    }

    /**
     * In MODE_SHORT, a 2000 ms window with 6 px blocks of 40 ms each gives 300 px plus padding.
     * The height always takes the spec size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = when (displayMode) {
            // Padding is added back below, so in MODE_FULL the measured width equals the given
            // size.
            MODE_FULL -> MeasureSpec.getSize(widthMeasureSpec) - paddingStart - paddingEnd
            MODE_SHORT -> {
                ((windowDurationMs * blockWidth) / blockDurationMs).roundToInt()
            }
            else -> MeasureSpec.getSize(widthMeasureSpec)
        }
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width + paddingStart + paddingEnd, height)
    }

    fun setBlockColor(color: Int) {
        blockColor = color
        blockPaint.color = color
        // Color does not affect samples, so only a redraw is needed.
        invalidate()
    }

    fun setBlockColorRes(@ColorRes colorRes: Int) {
        blockColor = ContextCompat.getColor(context, colorRes)
        blockPaint.color = blockColor
        invalidate()
    }

    /**
     * @param durationMs time window of an audio data in ms of one block of sound wave
     */
    fun setBlockDurationMs(durationMs: Float) {
        // Changes the MODE_SHORT block count and width, so it reschedules instead of only
        // invalidating.
        blockDurationMs = durationMs
        scheduleUpdate()
    }

    fun setBlockWidthRes(blockWidthRes: Int) {
        blockWidth = context.resources.getDimension(blockWidthRes)
        scheduleUpdate()
    }

    fun setDescriptionText(description: String) {
        this.descriptionText = description
        invalidate()
    }

    fun setDescriptionTextColor(@ColorRes colorRes: Int) {
        descriptionTextColor = ContextCompat.getColor(context, colorRes)
        textPaint.color = descriptionTextColor
        invalidate()
    }

    /**
     * Unlike the constructor, a font that cannot be found here clears the current typeface instead
     * of keeping it.
     */
    fun setDescriptionTextFont(@FontRes fontRes: Int) {
        typeface = try {
            ResourcesCompat.getFont(context, fontRes)
        } catch (exception: Resources.NotFoundException) {
            Log.w("Context", "Cannot get font resource", exception)
            null
        }
        textPaint.typeface = typeface
        invalidate()
    }

    fun setDescriptionTextSize(@DimenRes sizeRes: Int) {
        descriptionTextSize = context.resources.getDimensionPixelSize(sizeRes)
        textPaint.textSize = descriptionTextSize.toFloat()
        invalidate()
    }

    /**
     * Expects a View visibility constant; only View.VISIBLE makes onDraw draw the caption.
     */
    fun setDescriptionTextVisibility(descriptionTextVisibility: Int) {
        this.descriptionTextVisibility = descriptionTextVisibility
        invalidate()
    }

    fun setDisplayMode(displayMode: Int) {
        this.displayMode = displayMode
        // Rescheduling also requests layout, which is needed because onMeasure uses a different
        // width rule for each mode.
        scheduleUpdate()
    }
}
