package com.fenriro.sdk.ve.media

import app.media.RecordingParams
import app.media2.Rational
import java.nio.ByteBuffer

/** A decoder that hands out decoded PCM frames in an output [Format]. */
interface AudioDecoder : VideoPlayer {

    /** PCM encoding (AudioFormat.ENCODING_*), channel count and sample rate; -1 keeps the source's. */
    data class Format(val format: Int, val channelCount: Int, val sampleRate: Int) {
        companion object {
            /** The app's common format (RecordingParams). */
            fun defaultFormat() = Format(
                RecordingParams.getSampleSize(), RecordingParams.getChannelCount(), RecordingParams.getSampleRate()
            )
        }
    }

    /** Gives the output buffer [index] of a decoded frame back to the decoder. */
    fun releaseOutputBuffer(index: Int)

    /** Ends the running play(), which then reports FINISHED. */
    fun stopDecoding()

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
