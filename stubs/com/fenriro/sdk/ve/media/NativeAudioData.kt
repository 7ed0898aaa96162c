// Stand-in for the JNI copy of AudioData (native library native-ve-sdk), which cannot be had here:
// copies the buffer's first size bytes, as native-order 16-bit samples, into the short array.
package com.fenriro.sdk.ve.media

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object NativeAudioData {
    @JvmStatic
    fun copyData(buffer: ByteBuffer, shorts: ShortArray, size: Int) {
        val source = buffer.duplicate().order(ByteOrder.nativeOrder())
        source.position(0).limit(size)
        source.asShortBuffer().get(shorts, 0, minOf(shorts.size, size / 2))
    }
}
