package app.audio.decode

import android.content.Context
import android.net.Uri
import android.os.ParcelUuid
import app.media.AudioSample
import app.media.SimpleAudioSamplesHolder
import app.media2.Rational
import com.fenriro.sdk.ve.media.AudioDecoder
import com.fenriro.sdk.ve.media.AudioDecoderProvider
import com.fenriro.sdk.ve.media.BufferQueue
import com.fenriro.sdk.ve.media.VideoPlayer
import java.nio.ByteBuffer

/**
 * Decodes one audio source step by step: each [advance] decodes what the decoder's free buffers
 * allow and hands every chunk to [onFrame] as a sample whose release gives the buffer back. When
 * the source ends (or [stop] is called) an empty sample stamped at the end of the decoded audio
 * follows, and [advance] no longer answers PAUSED. At most [AHEAD] samples are out unreleased;
 * [bufferStatus] is how many more may go out (0 once finished), told to the buffer queue listener.
 */
class AudioFrameReader(
    context: Context,
    val uuid: ParcelUuid,
    val sourceUri: Uri,
    format: AudioDecoder.Format,
    provider: AudioDecoderProvider,
    private val onFrame: (AudioFrameParams) -> Unit
) {
    private inner class DecodedSample(
        override val timestamp: Rational,
        override val buffer: ByteBuffer,
        private val decoder: AudioDecoder,
        private val index: Int
    ) : AudioSample {
        override fun copy(timestamp: Rational, buffer: ByteBuffer): AudioSample = DecodedSample(timestamp, buffer, decoder, index)

        override fun release() {
            decoder.releaseOutputBuffer(index)
            onOutstanding(-1)
        }
    }

    private var current = 0
    private var end = Rational()

    private val decoders: List<AudioDecoder> = provider.createDecoders(
        context, sourceUri, null,
        { decodedFormat, index, data, time, frameCount ->
            end = time + Rational(frameCount.toLong(), decodedFormat.sampleRate.toLong())
            onOutstanding(1)
            onFrame(AudioFrameParams(uuid, DecodedSample(time, data, currentDecoder(), index)))
        },
        format,
        waitForNewBuffers = false
    )

    private fun currentDecoder() = decoders[current]

    @Volatile
    private var stopped = false
    @Volatile
    private var finished = false
    private var outstanding = 0
    private var statusListener: BufferQueue.StatusListener? = null

    val bufferStatus: Int
        get() = synchronized(this) { if (finished) 0 else (AHEAD - outstanding).coerceAtLeast(0) }

    fun setBufferQueueListener(listener: BufferQueue.StatusListener?) = synchronized(this) {
        statusListener = listener
    }

    private fun onOutstanding(change: Int) {
        val (listener, status) = synchronized(this) {
            outstanding += change
            statusListener to bufferStatus
        }
        listener?.onBufferQueueStatusUpdated(status)
    }

    /** Ends the source here: nothing more is decoded and the status drops to 0. */
    fun finish() {
        stop()
        finished = true
        onOutstanding(0)
    }

    fun seek(time: Rational) {
        decoders.forEach { it.clear() }
        current = 0
        end = time
        stopped = false
        finished = false
        onOutstanding(0)
        decoders.first().seekTo(time.times(Rational(1_000_000L)).toLong())
    }

    /** PAUSED while more is to come; FINISHED (or FAILED) once the end sample has gone out. */
    fun advance(): VideoPlayer.PlayState {
        if (finished) return VideoPlayer.PlayState.FINISHED
        if (bufferStatus == 0) return VideoPlayer.PlayState.PAUSED
        val state = if (stopped) VideoPlayer.PlayState.FINISHED else decoders[current].play()
        if (state == VideoPlayer.PlayState.PAUSED) return state
        if (state == VideoPlayer.PlayState.FINISHED && !stopped && current < decoders.lastIndex) {
            current++
            return VideoPlayer.PlayState.PAUSED
        }
        finished = true
        onFrame(AudioFrameParams(uuid, SimpleAudioSamplesHolder(end, ByteBuffer.allocate(0))))
        onOutstanding(0)
        return state
    }

    fun stop() {
        stopped = true
        decoders.forEach { it.stopDecoding() }
    }

    fun cancel() {
        stop()
        decoders.forEach { it.clear() }
    }

    private companion object {
        const val AHEAD = 4
    }
}
