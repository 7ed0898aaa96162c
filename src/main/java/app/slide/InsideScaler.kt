/*
 * Fits the whole bitmap inside the viewport and leaves black bars along the axis where the aspect
 * ratios differ; equal ratios fill the viewport.
 */
package app.slide

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Size

internal class InsideScaler: AbstractScaler() {

    override fun computeRect(viewport: Size, bitmap: Bitmap): Rect {

        val rect = Rect(0, 0, viewport.width, viewport.height)

        val bitmapHtoW = bitmap.height.toFloat() / bitmap.width
        val viewportHtoW = viewport.height.toFloat() / viewport.width

        when {
            // Example: a 1080x1920 viewport and a 4000x3000 bitmap (ratio 0.75) give a height of
            // 810, with top at 555 and bottom at 1365.
            bitmapHtoW < viewportHtoW -> { cropTopBottom(viewport, bitmapHtoW, rect) }

            bitmapHtoW > viewportHtoW -> { cropLeftRight(viewport, bitmapHtoW, rect) }
        }

        return rect
    }
}
