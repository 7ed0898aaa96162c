package audio

import android.media.AudioFormat
import app.media.RecordingParams
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Sizes of decoded PCM audio. */
object AudioInput {

    /** Bytes of one sample of the PCM [encoding] (AudioFormat.ENCODING_*). */
    @JvmStatic
    fun sampleSizeInBytes(encoding: Int): Int = when (encoding) {
        AudioFormat.ENCODING_PCM_8BIT -> 1
        AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
        AudioFormat.ENCODING_PCM_FLOAT, AudioFormat.ENCODING_PCM_32BIT -> 4
        else -> 2
    }

    /**
     * A buffer for [durationNs] of audio in the app's sample size, rounded up to whole frames: 1 s of
     * 48000 Hz stereo is 192000 bytes.
     */
    @JvmStatic
    fun allocateAudioBuffer(durationNs: Long, channelCount: Int, sampleRate: Int): ByteBuffer {
        val frames = (durationNs.toBigInteger() * sampleRate.toBigInteger() + 999_999_999.toBigInteger()) / 1_000_000_000.toBigInteger()
        return ByteBuffer.allocateDirect(frames.toInt() * channelCount * RecordingParams.getBytesPerSample())
            .order(ByteOrder.nativeOrder())
    }
}
