/*
 * Returns the bitrate of the Resolution whose size equals sizeP, or -1 if none does.
 */
package app.android

import app.render.Resolutions.Resolution

object SizeMapper {
    @JvmStatic
    fun findCodeBySize(sizeP: Int): Int {
        return Resolution.values().firstOrNull { it.size == sizeP }?.bitrate ?: -1
    }
}
