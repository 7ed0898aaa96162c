/*
 * Source of a bitmap that may be null.
 */
package watermark

import android.graphics.Bitmap

interface BitmapProvider {
    val bitmap: Bitmap?
}
