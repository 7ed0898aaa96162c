/*
 * Scales a bitmap into a new bitmap with the viewport's size.
 */
package app.slide

import android.graphics.Bitmap
import android.util.Size

internal interface BitmapScaler {

    fun scale(viewport: Size, bitmap: Bitmap, recycle: Boolean): Bitmap
}
