/*
 * Scales a bitmap into a new viewport-sized ARGB_8888 bitmap. scale fills the new bitmap with
 * opaque black, asks the subclass's computeRect for a destination rectangle, and draws the whole
 * source stretched into that rectangle with bitmap filtering. The crop helpers shrink a
 * full-viewport rectangle around its centre to match an aspect ratio, and areas outside the
 * rectangle stay black.
 */
package app.slide

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.Size

internal abstract class AbstractScaler : BitmapScaler {

    final override fun scale(viewport: Size, bitmap: Bitmap, recycle: Boolean): Bitmap {

        val container = Bitmap.createBitmap(viewport.width, viewport.height, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(container).apply {
            drawARGB(0xff, 0x00, 0x00, 0x00)
        }

        val paint = Paint(Paint.FILTER_BITMAP_FLAG)

        val rectangle = computeRect(viewport, bitmap)
        // A null source rect draws the whole bitmap, and any part of the destination that falls
        // outside the canvas is clipped.
        canvas.drawBitmap(bitmap, null, rectangle, paint)

        if (recycle) {
            bitmap.recycle()
        }
        return container
    }

    abstract fun computeRect(viewport: Size, bitmap: Bitmap): Rect

    protected fun cropTopBottom(wh: Size, h2w: Float, rect: Rect) {
        val imageWidth = wh.width.toFloat()
        val imageHeight = wh.height.toFloat()
        // Example: a 1080x1920 viewport with h2w 1.0 gives (1920 - 1080) / 2 = 420, so top is 420
        // and bottom is 1500.
        val redHeight = (imageHeight - imageWidth * h2w) / 2
        rect.top = redHeight.toInt()
        rect.bottom = (imageHeight - redHeight).toInt()
    }

    protected fun cropLeftRight(wh: Size, h2w: Float, rect: Rect) {
        val imageWidth = wh.width.toFloat()
        val imageHeight = wh.height.toFloat()
        // Example: a 1080x1920 viewport with h2w 2.0 gives a width of 960 and a margin of 60, so
        // left is 60 and right is 1020; a negative margin makes the rect wider than the viewport.
        val redWidth = (imageWidth - imageHeight / h2w) / 2
        rect.left = redWidth.toInt()
        rect.right = (imageWidth - redWidth).toInt()
    }
}
