package com.fenriro.sdk.ve.media

import android.content.Context
import android.net.Uri
import audio.AudioInput
import app.media2.Rational
import app.media.MediaDurationReader
import app.media.RecordingParams
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

/**
 * Utility to extract decoded audio from a media source.
 */
class AudioExtractor private constructor(
    private val context: Context,
    private val sourceUri: Uri,
    mode: ResampleMode,
    decodersProvider: AudioDecoderProvider,
    startSec: Rational,
    endSec: Rational
) {
    /**
     * Resampling options.
     */
    enum class ResampleMode(val format: AudioDecoder.Format) {
        /**
         * Keep the original format in decoded audio.
         */
        AS_IS(AudioDecoder.Format(
            format = RecordingParams.getSampleSize(),
            channelCount = -1,
            sampleRate = -1
        )),
        /**
         * Audio will be resampled to common audio format across the app.
         */
        NORMALIZED(AudioDecoder.Format(
            format = RecordingParams.getSampleSize(),
            channelCount = RecordingParams.getChannelCount(),
            sampleRate = RecordingParams.getSampleRate()
        )),
        /**
         * Reduced mono audio format with a 400 Hz sample rate.
         */
        REDUCED(AudioDecoder.Format(
            format = RecordingParams.getSampleSize(),
            channelCount = 1,
            sampleRate = 400
        ))
    }

    companion object {
        /**
         * Extracts raw audio with format conversion as specified at [AudioExtractor.ResampleMode].
         *
         * @param context Context used to read the media source.
         * @param sourceUri Uri to media source to extract audio from.
         * @param mode Resampling mode.
         * @param startSec Start second of the trimming range.
         * @param endSec End second of the trimming range. [Long.MAX_VALUE] by default.
         * @return decoded audio, or null if no decoder finished decoding.
         */
        @JvmStatic
        fun extract(
            context: Context,
            sourceUri: Uri,
            mode: ResampleMode = ResampleMode.NORMALIZED,
            startSec: Rational = Rational(),
            endSec: Rational = Rational(Long.MAX_VALUE, 1L)
        ): AudioData? {
            // Decoding runs inside this call. Defaults clamp to the whole media, because endSec of
            // Long.MAX_VALUE is later reduced to the media duration.
            return AudioExtractor(
                context,
                sourceUri,
                mode = mode,
                decodersProvider = AudioDecoderProvider.DEFAULT,
                startSec,
                endSec
            )
                .decode()
        }
    }

    private val decoders: List<AudioDecoder>
    /**
     * format and decodedSamples are set only in onFormatChanged. decode() reads both, so a decoder
     * must report a format before a non-null result can be built.
     */
    private lateinit var format: AudioDecoder.Format
    private lateinit var decodedSamples: ByteBuffer
    /**
     * Set by decode() before each play(), so the listeners release output buffers to the decoder
     * that produced them.
     */
    private var currentDecoderIndex: Int = 0
    private val durationNs: Long
    /** endSec reduced to the media duration. */
    private val mediaEndSec: Rational
    private fun getCurrentDecoder() = decoders[currentDecoderIndex]

    init {
        val reader = MediaDurationReader(false)
        val durationMs = reader.getDurationMs(context, sourceUri)
        val durationSec = Rational(durationMs, 1000L)
        // Length of the requested range clamped to the media duration, in nanoseconds
        mediaEndSec = endSec.coerceAtMost(durationSec)
        durationNs = mediaEndSec
            .minus(startSec.coerceAtMost(durationSec))
            .times(Rational(TimeUnit.SECONDS.toNanos(1), 1L))
            .toLong()
    }

    /**
     * The output buffer is sized from durationNs and the reported format. A later format change
     * replaces it, and bytes already written are dropped.
     */
    private val formatListener = object : AudioDecoder.FormatListener {
        override fun onFormatChanged(format: AudioDecoder.Format) {
            this@AudioExtractor.format = format
            val allocCapacity = AudioInput.allocateAudioBuffer(
                durationNs,
                format.channelCount,
                format.sampleRate
            )
            decodedSamples = allocCapacity
        }
    }

    private val frameListener = object : AudioDecoder.FrameListener {
        override fun onFrameDecoded(
            format: AudioDecoder.Format,
            decoderIndex: Int,
            data: ByteBuffer,
            presentationTimeSec: Rational,
            frameCount: Int
        ) {
            // An empty frame still holds a decoder output buffer, so it is released before
            // returning.
            if (frameCount == 0) {
                getCurrentDecoder().releaseOutputBuffer(decoderIndex)
                return
            }

            val sampleSize = AudioInput.sampleSizeInBytes(format.format)

            data.rewind()
            // Trims data to exactly the decoded frames. For example, 1024 frames × 2 channels ×
            // 2-byte samples gives a limit of 4096.
            data.limit(frameCount * format.channelCount * sampleSize)

            val frameDur = Rational(frameCount.toLong(), format.sampleRate.toLong())
            // Bytes per interleaved frame. Offsets below are rounded down to a multiple of it so
            // channels stay aligned: with 4, an offset of 4099 becomes 4096.
            val frameCapacity = format.channelCount * sampleSize

            when {
                presentationTimeSec < startSec -> {
                    val byteOffsetRemaining = startSec
                        .minus(presentationTimeSec)
                        .times(Rational(frameCapacity.toLong() * format.sampleRate))
                        .toInt()

                    val realByteOffsetRemaining =
                        byteOffsetRemaining - byteOffsetRemaining % frameCapacity

                    // The buffer has no bytes at or after startSec.
                    if (realByteOffsetRemaining >= data.limit()) {
                        /* skip this buffer, it is not interesting */
                    } else {
                        data.position(realByteOffsetRemaining)
                        // put copies from position to limit. It throws BufferOverflowException if
                        // this exceeds the capacity allocated from durationNs.
                        decodedSamples.put(data)
                    }
                }

                presentationTimeSec + frameDur >= mediaEndSec -> {
                    // Stopped before the last buffer is written, so no frames past endSec are
                    // delivered.
                    getCurrentDecoder().stopDecoding()

                    val byteOffsetRemaining = (presentationTimeSec + frameDur)
                        .minus(mediaEndSec)
                        .times(Rational(frameCapacity.toLong() * format.sampleRate))
                        .toInt()

                    val realByteOffsetRemaining =
                        byteOffsetRemaining - byteOffsetRemaining % frameCapacity

                    if (realByteOffsetRemaining >= data.limit()) {
                        /* skip this buffer, it is not interesting */
                    } else {
                        // Keeps the leading bytes up to endSec and drops the trailing ones.
                        data.limit(data.limit() - realByteOffsetRemaining)
                        decodedSamples.put(data)
                    }
                }

                else -> decodedSamples.put(data)
            }

            // Released only after put has copied data, since the decoder reuses this buffer.
            getCurrentDecoder().releaseOutputBuffer(decoderIndex)
        }
    }

    private fun decode(): AudioData? {
        val finishedDecoders = mutableListOf<AudioDecoder>()
        for ((index, decoder) in decoders.withIndex()) {
            currentDecoderIndex = index
            // Decoders play one after another. The first FINISHED stops the loop, and null is
            // returned only when none reported FINISHED.
            if (decoder.play() == VideoPlayer.PlayState.FINISHED) {
                break
            }
            finishedDecoders.add(decoder)
        }
        if (finishedDecoders.size == decoders.size) {
            return null
        }
        for (decoder in decoders) {
            decoder.clear()
        }
        // durationNs is the requested range length, not the number of bytes written.
        return AudioData(decodedSamples, format.channelCount, format.sampleRate, durationNs)
    }

    /**
     * Must stay below formatListener and frameListener. Initializers run in declaration order, so
     * earlier placement would pass them uninitialized.
     */
    init {
        decoders = decodersProvider.createDecoders(
            context = context,
            sourceUri = sourceUri,
            formatListener = formatListener,
            frameListener = frameListener,
            outFormat = mode.format
        )
    }
}
