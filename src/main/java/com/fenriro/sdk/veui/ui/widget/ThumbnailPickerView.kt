/*
 * Draws a horizontal strip of video thumbnails and lets the user drag an indicator across it to
 * choose a playback position. setThumbsMeta records where each video range ends and how much of
 * its last thumbnail is used, and setThumbs supplies the bitmaps. onSizeChanged derives the
 * thumbnail width and the indicator bounds from the view size and reports how many thumbnails fit.
 * Touch events move the indicator, convert its offset into a time through the metadata, and
 * redraw.
 */
package com.fenriro.sdk.veui.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.withTranslation
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread.ResultVideoThumbsMeta
import com.fenriro.sdk.veui.R
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import app.android.usToMs

class ThumbnailPickerView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attr, defStyle) {

    companion object

    interface ThumbnailPickerListener {
        fun onSeek(position: Long)
        /**
         * Provides number of thumbnails to display on the screen at the moment
         */
        fun onCountChanged(count: Int)
    }

    private var thumbsMeta: ResultVideoThumbsMeta? = null
    private var thumbs : List<Bitmap?> = emptyList()
    /**
     * Keyed by the overall index of the last thumbnail in each video range; the value is the
     * fraction of that thumbnail's width the range covers. Indices with no entry count as 1.0, a
     * full thumbnail.
     */
    private var reminderParts = SparseArray<Double>()

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val srcRect = Rect()
    private val dstRect = Rect()

    private val thumbHeight: Int
    private val indicator: Drawable
    private var thumbOffset = 0f
    private var maxThumbOffset = 0f
    private var viewWidth = 0f
    private var thumbTop = 0
    private var indicatorHalfWidth = 0f
    private var thumbWidth = 0

    /**
     * A 1x1 bitmap stretched into any slot whose thumbnail is still null.
     */
    private val placeholder: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    var actionCallback: ThumbnailPickerListener? = null

    init {
        val array = context.obtainStyledAttributes(attr, R.styleable.ThumbnailPickerView)
        thumbHeight = array.getDimensionPixelSize(R.styleable.ThumbnailPickerView_thumbHeight, context.resources.getDimensionPixelSize(
            R.dimen.thumbnail_picker_thumb_height))
        indicator = when (val drawable = array.getDrawable(R.styleable.ThumbnailPickerView_indicator)) {
            null -> resources.getDrawable(R.drawable.thumbnail_picker_indicator, context.theme)
            else -> drawable
        }
        array.recycle()
    }

    private fun notifyPositionChanged() {
        val meta = thumbsMeta ?: return
        // Maps the offset to a fraction of the total duration. For example, offset 250 in a width
        // of 1000 with 10,000,000 µs gives 2,500,000, which usToMs converts before onSeek. Nothing
        // is reported until metadata is set.
        val position : Long = ((thumbOffset / viewWidth).toDouble() * meta.totalDurationMicroSec).roundToLong()
        actionCallback?.onSeek(position.usToMs())
    }

    fun refresh() {
        // Reruns the size-dependent setup with the current size, so a newly set actionCallback
        // also receives onCountChanged.
        onSizeChanged(width, height, width, height)
    }

    override fun onDraw(canvas: Canvas) {
        // The total width cut from earlier partial thumbnails. Each later thumbnail shifts left by
        // this amount and overlaps the one before it.
        var trim = 0
        thumbs.forEachIndexed { index, thumb ->
            val bmp = thumb ?: placeholder
            val left = index * thumbWidth - trim
            val ratio = reminderParts[index] ?: 1.0
            // For example, with thumbWidth 90 and a ratio of 0.5 at index 2, trim becomes 45, so
            // index 3 starts at 270 - 45 = 225.
            trim += (thumbWidth * (1 - ratio)).roundToInt()
            val right = left + thumbWidth

            if (right > 0 && left < viewWidth) {
                // Here srcRect is the on-canvas slot, vertically centred by thumbTop, and dstRect
                // is the crop inside the bitmap. The drawBitmap call below passes them in that
                // order.
                srcRect.set(left, thumbTop, right, thumbTop + thumbHeight)
                val vHeight = srcRect.height().toDouble()
                val vWidth = srcRect.width().toDouble()

                val srcHeight = bmp.height.toDouble()
                val srcWidth = bmp.width.toDouble()

                // Need to fit thumbnail dimensions. Use height/width to keep aspect ratio.
                // Slice the scaled bitmap to get overflow. Calculate offset in source bitmap
                val b = srcHeight * vWidth / srcWidth
                val h = srcWidth * vHeight / srcHeight

                val cH = ((b - vHeight) / b * srcHeight / 2).coerceAtLeast(0.0)
                val cW = ((h - vWidth) / h * srcWidth / 2).coerceAtLeast(0.0)
                dstRect.set(cW.toInt(), cH.toInt(), (srcWidth - cW).toInt(), (srcHeight - cH).toInt())

                canvas.drawBitmap(bmp, dstRect, srcRect, paint)
            }
        }

        if (isEnabled) {
            canvas.withTranslation(thumbOffset) {
                indicator.draw(canvas)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The thumbnail width is the height divided by about 1.78, never below 1. For example, a
        // height of 160 gives 90.
        thumbWidth = (h / 1.77777778f).roundToInt().coerceAtLeast(1)

        indicator.setBounds(
            0, 0,
            if (indicator.intrinsicWidth == -1) thumbWidth else indicator.intrinsicWidth,
            height
        )
        // The indicator's left edge may range from 0 to this value, so the indicator stays fully
        // inside the view.
        maxThumbOffset = w.toFloat() - indicator.bounds.width()
        viewWidth = w.toFloat()
        thumbTop = (h - thumbHeight) / 2
        indicatorHalfWidth = (indicator.bounds.width().toFloat() / 2)

        // Integer division gives the number of whole thumbnails that fit. For example, w = 1000
        // and thumbWidth = 90 gives 11.
        val numPerScreen = w / thumbWidth
        val oneMore = numPerScreen + 1
        val inThePieces = oneMore * thumbWidth < w
        val resultNum = if (inThePieces) oneMore else numPerScreen
        actionCallback?.onCountChanged(resultNum)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) {
            return true
        }
        // Centres the indicator under the finger and clamps it to [0, maxThumbOffset]. Every
        // event, including a drag, seeks and redraws. Returning true keeps the gesture even when
        // the view is disabled.
        thumbOffset = min(max(event.x - paddingLeft - indicatorHalfWidth, 0f), maxThumbOffset)
        notifyPositionChanged()
        invalidate()
        return true
    }

    fun setThumbs(thumbs: List<Bitmap?>) {
        this.thumbs = thumbs
        invalidate()
    }

    internal fun setThumbsMeta(meta: ResultVideoThumbsMeta) {
        thumbsMeta = meta
        reminderParts.clear()

        var count = 0
        meta.videoRangesThumbsMeta.forEach {
            count += it.thumbsCount
            // For ranges with 3 and 4 thumbnails, the keys are 2 and 6.
            reminderParts.put(count - 1, it.lastThumbRemainderPart)
        }
        invalidate()
    }

}
