// Stand-in for com.fenriro.sdk.types.PixelRect of the native face-AR SDK: a rectangle in pixels.
package com.fenriro.sdk.types

data class PixelRect(val left: Int, val top: Int, val right: Int, val bottom: Int)
