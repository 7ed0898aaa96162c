/*
 * Decodes the watermark drawable resource on every read of bitmap, so repeated reads decode it
 * again each time.
 */
package watermark

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import resources.Drawables

class ResourceBitmapProvider(private val context: Context) : BitmapProvider {

    override val bitmap: Bitmap?
        get() = BitmapFactory.decodeResource(context.resources, Drawables.watermark)

}
