/*
 * Turns a resolution tier plus an aspect ratio, or a raw height plus an aspect ratio, into a pixel
 * Size, and maps a resolution to another tier through coerceResolution.
 */
package app.render

import android.util.Size
import com.fenriro.sdk.core.AspectRatio

interface MediaSizeResolver {
    fun resolveSize(resolution: Resolutions.Resolution, aspectRatio: AspectRatio): Size
    fun coerceResolution(resolution: Resolutions.Resolution): Resolutions.Resolution
    fun resolveSizeForHeight(height: Int, aspectRatio: AspectRatio): Size
}
