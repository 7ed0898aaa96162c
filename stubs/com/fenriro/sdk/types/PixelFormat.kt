// Stand-in for com.fenriro.sdk.types.PixelFormat of the native face-AR SDK: the pixel layouts an
// effect player can hand a processed image back in.
package com.fenriro.sdk.types

enum class PixelFormat(val bytesPerPixel: Int) {
    RGBA(4), RGB(3), BGR(3), BGRA(4), ARGB(4)
}
