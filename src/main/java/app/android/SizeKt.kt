/*
 * Scales a size to fit inside a container while keeping its aspect ratio, and returns 0x0 if any
 * side is zero.
 */
package app.android

import android.util.Size

fun Size.scaleToFit(containerSize: Size): Size {
    if (containerSize.width == 0 || containerSize.height == 0 ||
        width == 0 || height == 0
    ) {
        return Size(0, 0)
    }

    val finalSize: Pair<Float, Float>

    // Both branches first match the container width, then shrink to the container height if the
    // scaled height overflows it.
    if (width >= containerSize.width) {
        val scale = width.toFloat() / containerSize.width

        val targetHeight = height.div(scale)

        // For example, 1920x1080 into 1000x1000 gives scale 1.92 and height 562.5, which fits, so
        // the result is 1000x562 after toInt truncation.
        finalSize = if (targetHeight >= containerSize.height) {
            val scale2 = targetHeight / containerSize.height

            Pair(
                containerSize.width / scale2,
                targetHeight / scale2
            )
        } else {
            Pair(containerSize.width.toFloat(), targetHeight)
        }
    } else {
        val scale = containerSize.width.toFloat() / width

        val targetHeight = height * scale

        finalSize = if (targetHeight >= containerSize.height) {
            // For example, 500x1000 into 1000x1000 gives height 2000, so scale2 is 2 and the
            // result is 500x1000.
            val scale2 = targetHeight / containerSize.height

            Pair(
                containerSize.width / scale2,
                targetHeight / scale2
            )
        } else {
            Pair(containerSize.width.toFloat(), targetHeight)
        }
    }

    return Size(finalSize.first.toInt(), finalSize.second.toInt())
}
