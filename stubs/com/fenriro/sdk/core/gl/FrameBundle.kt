// Stand-in for com.fenriro.sdk.core.gl.FrameBundle of the native core library: one stored camera
// frame of the software engine (EffectFrameProcessor). update copies the frame as RGBA (YUV 4:2:0
// converted with BT.601 video range); draw uploads it to a texture and draws it over the bound
// framebuffer.
package com.fenriro.sdk.core.gl

import android.graphics.ImageFormat
import android.opengl.GLES20
import blur.Compositor
import com.fenriro.sdk.core.params.FullImageDataParams
import gl.GlUtils
import java.nio.ByteBuffer

class FrameBundle private constructor(val width: Int, val height: Int, val format: Int) {

    private val rgba: ByteBuffer = ByteBuffer.allocateDirect(width * height * 4)
    private var texture = 0
    private var compositor: Compositor? = null

    var timestamp = -1L
        private set

    fun needsRecreation(width: Int, height: Int, format: Int) =
        width != this.width || height != this.height || format != this.format

    fun update(params: FullImageDataParams, timestampMs: Long) {
        rgba.clear()
        for (row in 0 until height) for (col in 0 until width) {
            if (format == ImageFormat.YUV_420_888) {
                val y = (params.plane0!!.get(params.rowStride0 * row + col).toInt() and 0xff) - 16
                val uvRow = row shr 1
                val uvCol = col shr 1
                val u = (params.plane1!!.get(params.rowStride1 * uvRow + params.pixelStride1 * uvCol).toInt() and 0xff) - 128
                val v = (params.plane2!!.get(params.rowStride2 * uvRow + params.pixelStride2 * uvCol).toInt() and 0xff) - 128
                val yf = maxOf(y, 0) * 1.164f
                rgba.put((yf + 1.596f * v).toInt().coerceIn(0, 255).toByte())
                rgba.put((yf - 0.391f * u - 0.813f * v).toInt().coerceIn(0, 255).toByte())
                rgba.put((yf + 2.018f * u).toInt().coerceIn(0, 255).toByte())
                rgba.put(0xff.toByte())
            } else {
                val start = params.rowStride0 * row + col * 4
                for (i in 0 until 4) rgba.put(params.plane0!!.get(start + i))
            }
        }
        rgba.rewind()
        timestamp = timestampMs
    }

    fun draw() {
        if (texture == 0) {
            texture = GlUtils.createTexture()
            compositor = Compositor(false)
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba
        )
        compositor?.draw(texture)
    }

    fun release() {
        if (texture != 0) GlUtils.deleteTexture(texture)
        texture = 0
        compositor?.release()
        compositor = null
    }

    companion object {
        @JvmStatic
        fun create(width: Int, height: Int, format: Int) = FrameBundle(width, height, format)
    }
}
