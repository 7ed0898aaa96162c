/*
 * Renders a row of video thumbnails cropped to a fixed aspect ratio, inside a rounded-corner clip.
 * The aspect ratio comes from the listener, and the thumbnail size and count per screen are
 * reported back to it whenever the size changes. setThumbs and setThumbsMeta apply immediately
 * once the view has been laid out. Otherwise they wait for the next layout change. Metadata marks
 * the partial last thumbnail of each video range so that following thumbnails are pulled left over
 * it.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import androidx.core.view.ViewCompat
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread.ResultVideoThumbsMeta
import kotlin.math.roundToInt

class ThumbnailsView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attr, defStyle) {

    interface ThumbnailsListener {
        fun onThumbParamsChanged(params: ThumbParams)
        /**
         * Ratio of thumbnail width to its height
         */
        val aspectRatio : Float
    }

    private var thumbWidth : Int = 1
    private var thumbHeight : Int = 1
    private val srcRect = Rect()
    private val dstRect = Rect()
    private var thumbs: List<Bitmap?> = emptyList()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    /**
     * Same layout as in ThumbnailPickerView: the key is the last thumbnail index of a range, the
     * value is the covered fraction, and missing keys mean a full thumbnail.
     */
    private val reminderParts = SparseArray<Double>()
    private var clipPath = Path()
    private var cornerRadius: Float = 0f
    private val placeholder: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    var actionCallback: ThumbnailsListener? = null


    /**
     * Rebuilt from both onSizeChanged and setCornerRadius, so the clip follows the current size
     * and radius.
     */
    private fun updateClipPath() {
        clipPath.reset()
        clipPath.addRoundRect(
            RectF(0f, 0f, width.toFloat(), height.toFloat()),
            cornerRadius,
            cornerRadius,
            Path.Direction.CW
        )
    }

    private fun updateSrcRect(bmp: Bitmap) {
        val vHeight = thumbHeight.toDouble()
        val vWidth = thumbWidth.toDouble()

        val srcHeight = bmp.height.toDouble()
        val srcWidth = bmp.width.toDouble()

        // Need to fit thumbnail dimensions. Use height/width to keep aspect ratio.
        // Slice the scaled bitmap to get overflow. Calculate offset in source bitmap
        val b = srcHeight * vWidth / srcWidth
        val h = srcWidth * vHeight / srcHeight

        val cH = ((b - vHeight) / b * srcHeight / 2).coerceAtLeast(0.0)
        val cW = ((h - vWidth) / h * srcWidth / 2).coerceAtLeast(0.0)
        srcRect.set(cW.toInt(), cH.toInt(), (srcWidth - cW).toInt(), (srcHeight - cH).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        // The clip is applied before drawing so every thumbnail is cut to the rounded rectangle.
        canvas.clipPath(clipPath)
        var trim = 0
        thumbs.forEachIndexed { index, thumb ->
            val bmp = thumb ?: placeholder
            val left = index * thumbWidth - trim
            val ratio = reminderParts[index] ?: 1.0
            // The covered width is rounded first, then subtracted. With thumbWidth 125 and a ratio
            // of 0.3, round(37.5) = 38, so trim grows by 87.
            trim += thumbWidth - (thumbWidth * ratio).roundToInt()
            val right = left + thumbWidth

            // Thumbnails lying wholly outside the view are skipped.
            if (right > 0 && left < width) {
                dstRect.set(left, 0, right, thumbHeight)
                updateSrcRect(bmp)
                canvas.drawBitmap(bmp, srcRect, dstRect, paint)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        thumbHeight = h
        // Falls back to 1.25 when no listener is set. For example, h = 80 gives a width of 100.
        val aspectRatio = actionCallback?.aspectRatio ?: 1.25f
        thumbWidth = (thumbHeight * aspectRatio).roundToInt()
        // This is fractional. For example, w = 1050 and a width of 100 give 10.5.
        val numPerScreen = w.toDouble() / thumbWidth.toDouble()
        actionCallback?.onThumbParamsChanged(ThumbParams(thumbWidth, thumbHeight, numPerScreen))
        updateClipPath()
    }

    fun setCornerRadius(value: Float) {
        cornerRadius = value
        updateClipPath()
        invalidate()
    }

    fun setThumbs(thumbs: List<Bitmap?>) {
        // Before layout, the thumbnails are stored only on the next layout change.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            this.thumbs = thumbs
            invalidate()
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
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
                    // Removes itself first, so each deferred call applies once.
                    v.removeOnLayoutChangeListener(this)
                    this@ThumbnailsView.thumbs = thumbs
                    invalidate()
                }
            })
        }
    }

    internal fun setThumbsMeta(meta: ResultVideoThumbsMeta) {
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            reminderParts.clear()
            var count = 0
            meta.videoRangesThumbsMeta.forEach {
                count += it.thumbsCount
                // For ranges of 3 and 4 thumbnails, the keys are 2 and 6.
                reminderParts.put(count - 1, it.lastThumbRemainderPart)
            }
            invalidate()
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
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
                    v.removeOnLayoutChangeListener(this)
                    reminderParts.clear()
                    var count = 0
                    meta.videoRangesThumbsMeta.forEach {
                        count += it.thumbsCount
                        reminderParts.put(count - 1, it.lastThumbRemainderPart)
                    }
                    invalidate()
                }
            })
        }
    }


    /**
     * Passed to onThumbParamsChanged with the pixel size of one thumbnail and how many fit across
     * the view.
     */
    data class ThumbParams(
        val imageWidth: Int,
        val imageHeight: Int,
        val numPerScreen: Double
    )
}
