package timeline

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.fenriro.sdk.core.Rotation
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * The thumbnail strip of one video range. The thumbnails cover the whole source video; [offset]
 * is how many pixels of the source lie before the visible start of the range, so the strip is
 * drawn shifted left by it and clipped to the view.
 */
class VideoTimelineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface ActionCallback {
        fun getAspectRatio(): Float
    }

    /**
     * Pixels of the source before the start of the range
     */
    var offset: Double = 0.0
        set(value) {
            field = value
            invalidate()
        }

    private var actionCallback: ActionCallback? = null
    private var thumbs: List<Bitmap> = emptyList()
    private var rotation: Rotation = Rotation.ROTATION_0
    private var imageScaleFactor = 1.0
    private var cornerRadius = 0f

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val thumbPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val clipPath = Path()
    private val bounds = RectF()
    private val srcRect = Rect()
    private val dstRect = RectF()

    fun setActionCallback(callback: ActionCallback?) {
        actionCallback = callback
        invalidate()
    }

    fun setBgColor(color: Int) {
        bgPaint.color = color
        invalidate()
    }

    fun setCornerRadius(radius: Float) {
        cornerRadius = radius
        invalidate()
    }

    fun setThumbs(bitmaps: List<Bitmap>) {
        thumbs = bitmaps
        invalidate()
    }

    fun setThumbsRotation(value: Rotation) {
        rotation = value
        invalidate()
    }

    /**
     * Stretches the thumbnails while new ones for a changed zoom are not there yet
     */
    fun setImageScaleFactor(factor: Double) {
        imageScaleFactor = factor
        invalidate()
    }

    /**
     * Width of one thumbnail: the item height times the aspect ratio, times the scale factor
     */
    internal fun thumbWidth(): Double {
        val ratio = actionCallback?.getAspectRatio() ?: DEFAULT_ASPECT_RATIO
        return height * ratio * imageScaleFactor
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        bounds.set(0f, 0f, width.toFloat(), height.toFloat())
        clipPath.reset()
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW)
        val saveCount = canvas.save()
        canvas.clipPath(clipPath)
        canvas.drawRect(bounds, bgPaint)

        val thumbWidth = thumbWidth()
        if (thumbs.isNotEmpty() && thumbWidth > 0) {
            // Only the thumbnails that meet the visible part of the strip are drawn.
            val first = floor(offset / thumbWidth).toInt().coerceAtLeast(0)
            val last = ceil((offset + width) / thumbWidth).toInt().coerceAtMost(thumbs.size)
            for (i in first until last) {
                val left = (i * thumbWidth - offset).toFloat()
                dstRect.set(left, 0f, left + thumbWidth.toFloat(), height.toFloat())
                drawThumb(canvas, thumbs[i], dstRect)
            }
        }
        canvas.restoreToCount(saveCount)
    }

    /**
     * Draws the bitmap rotated, cropped around its centre to the aspect of the destination
     */
    private fun drawThumb(canvas: Canvas, bitmap: Bitmap, dst: RectF) {
        val quarter = rotation.angle % 180 != 0
        // With a quarter turn the bitmap's width runs along the destination's height.
        val dstW = if (quarter) dst.height() else dst.width()
        val dstH = if (quarter) dst.width() else dst.height()
        if (dstW <= 0f || dstH <= 0f) return
        val bitmapAspect = bitmap.width.toFloat() / bitmap.height
        val dstAspect = dstW / dstH
        if (bitmapAspect > dstAspect) {
            val w = (bitmap.height * dstAspect).roundToInt()
            val left = (bitmap.width - w) / 2
            srcRect.set(left, 0, left + w, bitmap.height)
        } else {
            val h = (bitmap.width / dstAspect).roundToInt()
            val top = (bitmap.height - h) / 2
            srcRect.set(0, top, bitmap.width, top + h)
        }
        val saveCount = canvas.save()
        canvas.rotate(rotation.angle.toFloat(), dst.centerX(), dst.centerY())
        val target = RectF(
            dst.centerX() - dstW / 2, dst.centerY() - dstH / 2,
            dst.centerX() + dstW / 2, dst.centerY() + dstH / 2
        )
        canvas.drawBitmap(bitmap, srcRect, target, thumbPaint)
        canvas.restoreToCount(saveCount)
    }

    private companion object {
        const val DEFAULT_ASPECT_RATIO = 1.25f
    }
}
