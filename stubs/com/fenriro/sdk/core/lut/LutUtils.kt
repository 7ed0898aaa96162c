// Stand-in for the LUT helpers of the native core library (com.fenriro.sdk.core.lut.LutUtils),
// which cannot be had here: packs a LUT picture into a 3D texture in plain Kotlin and GLES30.
package com.fenriro.sdk.core.lut

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cbrt
import kotlin.math.roundToInt
import kotlin.math.sqrt

object LutUtils {

    /**
     * Side of the LUT cube a picture holds, or 0 when it holds none. Two layouts: a strip
     * (side * side by side, one tile per blue step) and a square of tiles (e.g. 512 x 512 = 8 x 8
     * tiles of 64 x 64).
     */
    @JvmStatic
    fun a(width: Int, height: Int): Int {
        if (height > 1 && width == height * height) return height
        if (width != height) return 0
        val side = cbrt(width.toDouble() * height).roundToInt()
        val tiles = sqrt(side.toDouble()).roundToInt()
        return if (side > 1 && side * side * side == width * height && tiles * tiles == side) side else 0
    }

    /** The cube side as the render thread asks for it; same as [a]. */
    @JvmStatic
    fun getLutSize(width: Int, height: Int): Int = a(width, height)

    /**
     * Texels in 3D texture order with the source blue as the fastest axis and the source red as the
     * slowest, each stored as B, G, R: the LUT shader samples with .bgr and reads back .bgra. A
     * picture that holds no LUT (side 0) packs to an empty buffer; the caller's side check refuses it.
     */
    @JvmStatic
    fun packBitmapTo3ChBuffer(bitmap: Bitmap): ByteBuffer {
        val width = bitmap.width
        val side = a(width, bitmap.height)
        if (side == 0) return ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder())
        val pixels = IntArray(width * bitmap.height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, bitmap.height)
        val tilesPerRow = width / side
        val buffer = ByteBuffer.allocateDirect(side * side * side * 3).order(ByteOrder.nativeOrder())
        for (r in 0 until side) for (g in 0 until side) for (b in 0 until side) {
            val x = (b % tilesPerRow) * side + r
            val y = (b / tilesPerRow) * side + g
            val pixel = pixels[y * width + x]
            buffer.put((pixel and 0xFF).toByte())
            buffer.put((pixel shr 8 and 0xFF).toByte())
            buffer.put((pixel shr 16 and 0xFF).toByte())
        }
        buffer.rewind()
        return buffer
    }

    /**
     * Uploads a packed LUT as an RGB 3D texture with linear filtering; returns its name.
     */
    @JvmStatic
    fun loadLUTTexture(buffer: ByteBuffer, width: Int, height: Int): Int {
        val side = a(width, height)
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES30.GL_TEXTURE_3D, textures[0])
        GLES20.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_WRAP_R, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        GLES30.glTexImage3D(
            GLES30.GL_TEXTURE_3D, 0, GLES30.GL_RGB8, side, side, side, 0,
            GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, buffer
        )
        GLES20.glBindTexture(GLES30.GL_TEXTURE_3D, 0)
        return textures[0]
    }
}
