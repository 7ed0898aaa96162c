/*
 * Feeds audio samples into a native formatter configured with a filter graph and hands back
 * converted buffers as reference-counted samples. add and flush push or drain input and translate
 * the native result code into Status. Native code answers through listener, which wraps each
 * output buffer, still owned natively, in a RefCountedSample for frameListener. When the last
 * holder releases a sample, its buffer index goes back to native code.
 */
package com.fenriro.sdk.ve.media

import android.os.ParcelUuid
import androidx.annotation.Keep
import app.audio.decode.AudioFrameParams
import app.media.AudioSample
import app.media2.Rational
import audio.AudioInput
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

class SingleAudioFormatter(
    val uuid: ParcelUuid,
    private val inFormat: AudioDecoder.Format = AudioDecoder.Format.defaultFormat(),
    filterGraph: String,
    waitForNewBuffers: Boolean = false,
    bufferQueue: BufferQueue,
    private val frameListener: (AudioFrameParams) -> Unit
) {
    @Keep
    internal interface NativeListener {
        fun onAudioBufferConverted(
            dataIndex: Int, data: ByteBuffer, timestampNum: Long, timestampDen: Long, sampleNum: Int
        )
    }

    private val listener = object : NativeListener {
        override fun onAudioBufferConverted(
            dataIndex: Int, data: ByteBuffer, timestampNum: Long, timestampDen: Long, sampleNum: Int
        ) {
            // Frames become bytes for the limit, and bytes become seconds for the duration. With
            // 4-byte frames at 44100 Hz, 1024 frames give a limit of 4096 and a duration of
            // 4096/176400 s, which is added to the start to get the next timestamp.
            data.rewind()
            data.limit(sampleNum * bytesPerFrame)
            val timestamp = Rational(timestampNum, timestampDen)
            val sample = RefCountedSample(timestamp, data, dataIndex)
            val bounds = Rational(data.limit().toLong(), inFormat.sampleRate.toLong() * bytesPerFrame)
            val nextTimestamp = sample.timestamp + bounds
            lastTimestamp = nextTimestamp
            frameListener(AudioFrameParams(uuid, sample))
        }
    }

    @Volatile
    private var lastTimestamp: Rational = Rational()
    private val bytesPerFrame: Int = inFormat.channelCount * AudioInput.sampleSizeInBytes(inFormat.format)

    /**
     * This is declared after listener and bytesPerFrame, so both are set before native code
     * receives the callback.
     */
    private val handle: Long = nativeInit(
        inFormat,
        filterGraph, waitForNewBuffers, listener, bufferQueue.getHandle()
    )

    fun add(data: AudioSample?): Status {
        return Status.fromCode(
            data?.takeIf { it.buffer.capacity() > 0 }?.let {
                nativeAdd(
                    handle,
                    it.buffer,
                    it.buffer.position(),
                    it.buffer.remaining() / bytesPerFrame,
                    it.timestamp.numerator,
                    it.timestamp.denominator
                )
            } ?: nativeAdd(handle, null, 0, 0, 0, 1)
        )
    }

    fun clear() = nativeClear(handle)

    fun flush(): Status = Status.fromCode(nativeFlush(handle))

    private fun nativeInit(
        format: AudioDecoder.Format,
        filters: String,
        waitForNewBuffers: Boolean,
        callback: NativeListener,
        queueHandle: Long
    ): Long = NativeAudioFormatter.init(format, filters, waitForNewBuffers, callback, queueHandle)

    private fun nativeAdd(
        handle: Long, inSamples: ByteBuffer?, offset: Int, sampleNum: Int, timestampNum: Long, timestampDen: Long
    ): Int = NativeAudioFormatter.add(handle, inSamples, offset, sampleNum, timestampNum, timestampDen)

    private fun nativeClear(handle: Long) = NativeAudioFormatter.clear(handle)

    private fun nativeReleaseBuffer(handle: Long, index: Int) = NativeAudioFormatter.releaseBuffer(handle, index)

    private fun nativeFlush(handle: Long): Int = NativeAudioFormatter.flush(handle)

    enum class Status {
        SUCCESS, RETRY_LATER, FAILED, FINISHED;

        companion object {
            /**
             * An unknown code throws IllegalArgumentException, which escapes from add and flush.
             */
            fun fromCode(code: Int): Status {
                return when (code) {
                    0 -> FINISHED
                    1 -> SUCCESS
                    2 -> FAILED
                    3 -> RETRY_LATER
                    else -> throw IllegalArgumentException("Not supported type")
                }
            }
        }
    }


    /**
     * A sample starts with one reference. copy shares the counter and buffer index without
     * changing the count, so the native buffer is released once releases across the original and
     * its copies bring the count to zero.
     */
    private inner class RefCountedSample(override val timestamp: Rational,
                                         override val buffer: ByteBuffer,
                                         private val dataIndex: Int,
                                         private val refCount: AtomicInteger = AtomicInteger(1)): AudioSample {

        override fun copy(timestamp: Rational, buffer: ByteBuffer): RefCountedSample =
            RefCountedSample(timestamp, buffer, dataIndex, refCount)

        override fun release() {
            if (refCount.decrementAndGet() == 0) {
                nativeReleaseBuffer(handle, dataIndex)
            }
        }
    }


    companion object {
        /**
         * Loads the native library when the class is initialized, before any native call.
         */
        init {
            System.loadLibrary("native-ve-sdk")
        }
    }
}
