// Stand-in for com.fenriro.sdk.types.FullImageData of the native face-AR SDK: one camera or video
// frame as the effect player takes it (a picture, one RGBA plane, or three YUV planes) with its
// orientation.
package com.fenriro.sdk.types

import android.graphics.Bitmap
import android.util.Size
import com.fenriro.sdk.effect_player.CameraOrientation
import java.nio.ByteBuffer

class FullImageData private constructor(
    val size: Size,
    val bitmap: Bitmap?,
    val planes: List<ByteBuffer?>,
    val rowStrides: IntArray,
    val pixelStrides: IntArray,
    val orientation: Orientation
) {
    constructor(image: Bitmap?, orientation: Orientation) : this(
        Size(image?.width ?: 0, image?.height ?: 0), image, emptyList(), IntArray(0), IntArray(0), orientation
    )

    constructor(plane: ByteBuffer?, size: Size, rowStride: Int, orientation: Orientation) : this(
        size, null, listOf(plane), intArrayOf(rowStride), intArrayOf(4), orientation
    )

    constructor(
        size: Size,
        plane0: ByteBuffer?, plane1: ByteBuffer?, plane2: ByteBuffer?,
        rowStride0: Int, rowStride1: Int, rowStride2: Int,
        pixelStride0: Int, pixelStride1: Int, pixelStride2: Int,
        orientation: Orientation
    ) : this(
        size, null, listOf(plane0, plane1, plane2),
        intArrayOf(rowStride0, rowStride1, rowStride2), intArrayOf(pixelStride0, pixelStride1, pixelStride2), orientation
    )

    data class Orientation(
        val cameraOrientation: CameraOrientation,
        val requireMirroring: Boolean,
        val faceOrientation: Int
    )
}
