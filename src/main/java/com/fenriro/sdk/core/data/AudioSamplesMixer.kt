/*
 * Passes mixSamples and erase calls on ByteBuffers unchanged to NativeAudioSamplesMixer;
 * @JvmStatic lets Java call them without an instance.
 */
package com.fenriro.sdk.core.data

import java.nio.ByteBuffer

object AudioSamplesMixer {

    @JvmStatic
    fun mixSamples(dst: ByteBuffer, src: ByteBuffer, count: Int) = NativeAudioSamplesMixer.mixSamples(dst, src, count)

    @JvmStatic
    fun erase(buffer: ByteBuffer) = NativeAudioSamplesMixer.erase(buffer)
}
