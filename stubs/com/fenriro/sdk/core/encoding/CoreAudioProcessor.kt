// Stand-in for the realtime speed changer of the native library native-core-sdk (JNI functions of
// CoreAudioProcessor), which cannot be had here: 16-bit PCM frames are resampled by the speed
// factor (nearest frame, so the pitch moves with the speed), in Kotlin.
package com.fenriro.sdk.core.encoding

import java.nio.ByteBuffer
import java.nio.ByteOrder

object CoreAudioProcessor {

    private class Processor(val channels: Int, val speed: Float) {
        var position = 0.0
    }

    private val processors = mutableListOf<Processor>()

    /** Returns the handle of a processor for interleaved 16-bit frames. */
    @JvmStatic
    @Synchronized
    fun initRealtimeProcessor(channels: Int, sampleRate: Int, speed: Float): Int {
        processors.add(Processor(channels, speed))
        return processors.size - 1
    }

    /**
     * Adds to [out] the frames of [src] played at the processor's speed; the fractional read
     * position carries over to the next buffer.
     */
    @JvmStatic
    fun a(handle: Int, out: MutableList<ByteBuffer>, src: ByteBuffer, last: Boolean) {
        val processor = synchronized(this) { processors[handle] }
        val frameBytes = 2 * processor.channels
        val input = src.duplicate().order(ByteOrder.nativeOrder())
        val frames = input.remaining() / frameBytes
        val result = ByteBuffer.allocateDirect(((frames - processor.position) / processor.speed + 1).toInt().coerceAtLeast(0) * frameBytes)
            .order(ByteOrder.nativeOrder())
        var pos = processor.position
        while (pos < frames && result.remaining() >= frameBytes) {
            val at = input.position() + pos.toInt() * frameBytes
            for (i in 0 until frameBytes) result.put(input.get(at + i))
            pos += processor.speed
        }
        processor.position = pos - frames
        result.flip()
        if (result.hasRemaining()) out.add(result)
    }
}
