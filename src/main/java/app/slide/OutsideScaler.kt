/*
 * Covers the whole viewport by letting the bitmap overflow along one axis, and the canvas clips
 * whatever falls outside.
 */
package app.slide

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Size

internal class OutsideScaler: AbstractScaler() {

    override fun computeRect(viewport: Size, bitmap: Bitmap): Rect {
        val rect = Rect(0, 0, viewport.width, viewport.height)

        val bitmapHtoW = bitmap.height.toFloat() / bitmap.width
        val viewportHtoW = viewport.height.toFloat() / viewport.width

        when {
            // Example: a 1080x1920 viewport and a 4000x3000 bitmap (ratio 0.75) give a width of
            // 2560, with left at -740 and right at 1820.
            bitmapHtoW < viewportHtoW -> { cropLeftRight(viewport, bitmapHtoW, rect) }

            bitmapHtoW > viewportHtoW -> { cropTopBottom(viewport, bitmapHtoW, rect) }
        }

        return rect
    }
}
