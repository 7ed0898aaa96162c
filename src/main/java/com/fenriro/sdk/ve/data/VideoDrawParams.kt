package com.fenriro.sdk.ve.data

import android.graphics.RectF
import android.os.Parcelable

import org.koin.core.context.GlobalContext

import kotlinx.parcelize.Parcelize

/**
 * @property scaleType - Specifies how the range should be scaled.
 * Available values:
 * - [VideoScaleType.CenterInside] - with a [VideoScaleType.CenterInside.backgroundType]
 * - [VideoScaleType.CenterCrop]
 *
 * @property normalizedCropRect - normalized rect that tells how content of the range should be cropped.
 * Default value is [0f, 0f, 1f, 1f]
 */
@Parcelize
data class VideoDrawParams(
    val scaleType: VideoScaleType,
    val normalizedCropRect: RectF = RectF(0f, 0f, 1f, 1f)
) : Parcelable {

    /**
     * default is looked up in Koin on every read and is not cached, so each access
     * returns whatever is registered at that moment.
     */
    companion object {
        // Default params are provided by the service locator
        val default: VideoDrawParams
            get() = GlobalContext.get().get(VideoDrawParams::class)

        /**
         * Static entry point for Java callers.
         */
        @JvmStatic
        fun createDefault(): VideoDrawParams = default
    }
}
