/*
 * Uploads an in-memory bitmap into a GL texture, scaling it to the video size first unless the
 * sizes already match, and reports the bitmap's own size.
 */
package app.slide

import android.graphics.Bitmap
import android.util.Size
import gl.GlUtils

internal class BitmapSlide(
    private val slide: Bitmap,
    private val videoSize: Size): SlideLoader {

    override fun measure(textureID: Int, scaler: BitmapScaler): Size {
        if (slide.width == videoSize.width && slide.height == videoSize.height) {
            GlUtils.loadTexture(textureID, slide, false)

        } else {
            // Passing recycle = false keeps the caller's bitmap alive; only the scaled copy is
            // created here.
            val target = scaler.scale(videoSize, slide, false)
            GlUtils.loadTexture(textureID, target, true)
        }

        return Size(slide.width, slide.height)
    }
}
