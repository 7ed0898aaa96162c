/*
 * Chooses the crop direction from the bitmap's height-to-width ratio alone, switching at the fixed
 * thresholds 1.6, 16/9 and 2 instead of comparing against the viewport.
 */
package app.slide

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Size

internal class BalancedScaler: AbstractScaler() {

    override fun computeRect(viewport: Size, bitmap: Bitmap): Rect {
        val rect = Rect(0, 0, viewport.width, viewport.height)

        val ratio = bitmap.height.toFloat() / bitmap.width
        // A ratio exactly equal to 16f / 9f matches no branch, so the bitmap is stretched over the
        // whole viewport.
        when {
            ratio < 1.6f -> cropTopBottom(viewport, ratio, rect)
            ratio < 16f / 9f -> cropLeftRight(viewport, ratio, rect)
            ratio > 2f -> cropLeftRight(viewport, ratio, rect)
            ratio > 16f / 9f -> cropTopBottom(viewport, ratio, rect)
        }

        return rect
    }
}
