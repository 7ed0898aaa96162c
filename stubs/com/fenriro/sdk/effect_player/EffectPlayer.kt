// Stand-in for com.fenriro.sdk.effect_player.EffectPlayer of the native face-AR SDK (a native
// renderer that cannot be had here): keeps the frames, settings and effect manager the app hands
// it, hands pictures back unprocessed in the asked pixel layout, and reports the number of the
// frame it would draw.
package com.fenriro.sdk.effect_player

import android.opengl.GLES20
import com.fenriro.sdk.types.Data
import com.fenriro.sdk.types.FullImageData
import com.fenriro.sdk.types.PixelFormat
import java.nio.ByteBuffer

class EffectPlayer(val width: Int, val height: Int) {
    val inputManager = InputManager()
    private val effectManager = EffectManager()
    var maxFaces = 1
        private set
    var consistencyMode = ConsistencyMode.SYNCHRONOUS
        private set
    var lastFrame: FullImageData? = null
        private set
    private var frameNumber = -1L
    var isPlaying = false
        private set
    var surfaceSize: Pair<Int, Int>? = null
        private set
    var externalTexture: Triple<Int, Int, Int>? = null
        private set
    var useExternalTexture = false
        private set

    /**
     * Null once the player has been recycled.
     */
    fun effectManager(): EffectManager? = effectManager.takeIf { !released }

    private var released = false

    fun release() {
        released = true
        surfaceSize = null
    }

    fun setMaxFaces(count: Int) {
        maxFaces = count
    }

    fun setRenderConsistencyMode(mode: ConsistencyMode) {
        consistencyMode = mode
    }

    fun pushFrame(frame: FullImageData) = pushFrameWithNumber(frame, frameNumber + 1)

    fun pushFrameWithNumber(frame: FullImageData, number: Long) {
        lastFrame = frame
        frameNumber = number
    }

    /**
     * Clears the surface; returns the number of the newest frame, or -1 before the first one.
     */
    fun draw(): Long {
        if (surfaceSize != null) GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        return frameNumber
    }

    fun captureBlit(width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
    }

    /**
     * The picture's pixels (bitmap or first plane, read as RGBA) in the asked layout.
     */
    fun processImage(image: FullImageData, format: PixelFormat, params: ProcessImageParams): Data {
        val w = image.size.width
        val h = image.size.height
        val rgba = IntArray(w * h)
        val bitmap = image.bitmap
        if (bitmap != null) {
            bitmap.getPixels(rgba, 0, w, 0, 0, w, h)
            for (i in rgba.indices) {
                val c = rgba[i]
                rgba[i] = (c shl 8) or (c ushr 24)
            }
        } else {
            val plane = requireNotNull(image.planes.firstOrNull()).duplicate()
            val stride = image.rowStrides[0]
            for (y in 0 until h) for (x in 0 until w) rgba[y * w + x] = plane.getInt(y * stride + x * 4)
        }
        val out = ByteBuffer.allocateDirect(w * h * format.bytesPerPixel)
        for (c in rgba) {
            val r = (c ushr 24).toByte()
            val g = (c ushr 16).toByte()
            val b = (c ushr 8).toByte()
            val a = c.toByte()
            when (format) {
                PixelFormat.RGBA -> out.put(r).put(g).put(b).put(a)
                PixelFormat.RGB -> out.put(r).put(g).put(b)
                PixelFormat.BGR -> out.put(b).put(g).put(r)
                PixelFormat.BGRA -> out.put(b).put(g).put(r).put(a)
                PixelFormat.ARGB -> out.put(a).put(r).put(g).put(b)
            }
        }
        out.rewind()
        return Data(out)
    }

    fun playbackPlay() {
        isPlaying = true
    }

    fun playbackPause() {
        isPlaying = false
    }

    fun playbackStop() {
        isPlaying = false
    }

    fun setExternalCameraTexture(textureId: Int, width: Int, height: Int) {
        externalTexture = Triple(textureId, width, height)
    }

    fun setUseExtCamTex(use: Boolean) {
        useExternalTexture = use
    }

    fun surfaceCreated(width: Int, height: Int) {
        surfaceSize = width to height
    }

    fun surfaceChanged(width: Int, height: Int) {
        surfaceSize = width to height
    }

    fun surfaceDestroyed() {
        surfaceSize = null
    }
}
