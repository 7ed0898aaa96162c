package app.slide

import android.util.Size

/**
 * Specific loader strategy.
 */
internal interface SlideLoader {

    /**
     * Load slide to target [textureID] texture with [Size] preserving using specific [BitmapScaler]
     * and returns size of the loaded slide.
     */
    fun measure(textureID: Int, scaler: BitmapScaler): Size
}
