// Stand-in for com.fenriro.sdk.core.params.FullImageDataParams of the native core library: a frame
// (its planes with strides, or a picture) with its orientation, as the app hands it to a render
// engine.
package com.fenriro.sdk.core.params

import android.graphics.Bitmap
import java.nio.ByteBuffer

class FullImageDataParams @JvmOverloads constructor(
    val width: Int,
    val height: Int,
    val plane0: ByteBuffer?,
    val plane1: ByteBuffer?,
    val plane2: ByteBuffer?,
    val rowStride0: Int,
    val rowStride1: Int,
    val rowStride2: Int,
    val pixelStride0: Int,
    val pixelStride1: Int,
    val pixelStride2: Int,
    val cameraOrientation: CameraOrientation,
    val isRequireMirroring: Boolean,
    val faceOrientation: Int,
    val pixelFormat: Int,
    val type: a_2 = a_2.PUSH_FRAME,
    val image: Bitmap? = null
) {
    /**
     * How the frame reaches the engine: a preview frame, a full-quality photo, or a video frame.
     */
    enum class a_2 { PUSH_FRAME, HQ_PHOTO, PLAY_VIDEO }
}
