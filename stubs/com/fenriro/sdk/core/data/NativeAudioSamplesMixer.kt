// Stand-in for the PCM mixing of the native library native-core-sdk (the JNI functions of
// AudioSamplesMixer), which cannot be had here: 16-bit little-endian samples are added with a
// fixed-point gain (256 = unity) and clipped, in Kotlin.
package com.fenriro.sdk.core.data

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object NativeAudioSamplesMixer {

    /**
     * Adds the samples of [src] times gain/256 into [dst] from both positions on, as many as both
     * hold, and moves both positions past them.
     */
    fun mixSamples(src: ByteBuffer, dst: ByteBuffer, gain: Int) {
        val input = src.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        val output = dst.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        val count = minOf(input.remaining(), output.remaining()) / 2
        repeat(count) {
            val mixed = output.getShort(output.position()) + input.short * gain / 256
            output.putShort(mixed.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
        }
        src.position(src.position() + 2 * count)
        dst.position(dst.position() + 2 * count)
    }

    /** Zeroes [buffer] from its position to its limit; the position stays. */
    fun erase(buffer: ByteBuffer) {
        for (i in buffer.position() until buffer.limit()) buffer.put(i, 0)
    }
}
