package com.fenriro.sdk.core.data

import java.nio.ByteBuffer

object AudioSamplesMixer {

    /**
     * This runs on first access to the object, so the library loads before any native call.
     */
    init {
        System.loadLibrary("native-core-sdk")
    }

    @JvmStatic
    external fun mixSamples(dst: ByteBuffer, src: ByteBuffer, count: Int)

    @JvmStatic
    external fun erase(buffer: ByteBuffer)
}
