/*
 * Blur contract: call setup with a buffer bitmap and radius, then blur bitmaps, then release.
 */
package app.blur

import android.graphics.Bitmap

interface BlurFilter {
    fun setup(buffer: Bitmap, radius: Float)
    fun blur(input: Bitmap, output: Bitmap)
    fun release()
}
