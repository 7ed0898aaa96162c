package com.fenriro.sdk.ve.media

import app.media2.Rational
import java.nio.ByteBuffer

/** A decoder that hands out decoded PCM frames in an output [Format]. */
interface AudioDecoder : VideoPlayer {

    /** PCM encoding (AudioFormat.ENCODING_*), channel count and sample rate; -1 keeps the source's. */
    data class Format(val format: Int, val channelCount: Int, val sampleRate: Int)

    fun interface FormatListener {
        fun onFormatChanged(format: Format)
    }

    fun interface FrameListener {
        fun onFrameDecoded(
            format: Format,
            decoderIndex: Int,
            data: ByteBuffer,
            presentationTimeSec: Rational,
            frameCount: Int
        )
    }
}
