/*
 * Mixes a set of timeline audio clips. One reader per clip decodes its source, and each decoded
 * sample is cut to the clip's source window and rebased to start at zero. It then passes through
 * that clip's AudioChain, if it has one, and is put on a shared queue. finish() runs the readers
 * on worker threads and drains the queue into the library mixer on the calling thread; the mixer's
 * output comes back through processSamples to onNewData. The per-clip windows in sourceStates and
 * the cancelled flag are shared by the reader callback and these methods. Construct the object,
 * then call finish() once; cancel() may come from another thread meanwhile.
 */
package com.fenriro.sdk.ve.media

import android.content.Context
import android.os.ParcelUuid
import audio.AudioInput
import app.media2.Rational
import app.timeline.TimelineEffect
import app.android.toInt
import app.media.AudioSample as AudioSamplesHolder
import app.media.RecordingParams
import app.audio.decode.AudioFrameParams
import app.audio.decode.AudioFrameReader
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

internal class AudioMixer(
    context: Context,
    audios: List<TimelineEffect>,
    private val onNewData: (AudioSamplesHolder) -> Unit,
    private val audioFormatters: Map<ParcelUuid, AudioChain>
) {
    /**
     * Places each clip on the timeline by its start and effect duration in seconds, e.g. 1500 ms
     * becomes Rational(1500, 1000).
     */
    private val mixer = app.media.AudioMixer(
        audios.map { source ->
            app.media.AudioMixer.Source(
                uuid = source.uuid,
                startSec = Rational(source.startOnTimelineMs, 1000L),
                durationSec = Rational(source.effectDurationMs, 1000L),
                volume = source.volume
            )
        },
        onNewData = ::processSamples
    )

    /**
     * The capacity is Int.MAX_VALUE, so put from the reader callback never waits for finish() to
     * consume.
     */
    private val frameQueue: BlockingQueue<AudioFrameParams> = LinkedBlockingQueue(Int.MAX_VALUE)

    private val format = AudioDecoder.Format(
        RecordingParams.getSampleSize(),
        RecordingParams.getChannelCount(),
        RecordingParams.getSampleRate()
    )
    /**
     * Holds each clip's source window, e.g. startOnSourceMs 2500 and normalSpeedEffectDurationMs
     * 4000 give 2.5 s to 6.5 s. adjustedStartSec starts equal to start and is the offset
     * subtracted from sample timestamps.
     */
    private val sourceStates: MutableMap<ParcelUuid, SingleAudioParams> =
        audios.map { source ->
            val start = Rational(source.startOnSourceMs, 1000L)
            val end = Rational(source.startOnSourceMs + source.normalSpeedEffectDurationMs, 1000L)

            source.uuid to SingleAudioParams(
                start,
                end,
                start
            )
        }.toMap().toMutableMap()

    private val frameSize: Int = AudioInput.sampleSizeInBytes(format.format)
    /**
     * For example, 44100 Hz, 2 channels and 2-byte samples give 176400 bytes per second.
     */
    private val bytesPerSecond = Rational(format.sampleRate.toLong() * format.channelCount * frameSize)
    private val decoders: Map<ParcelUuid, AudioFrameReader>

    private val decoderGroups: List<MutableList<AudioFrameReader>>

    init {
        // Each reader is seeked to its source start, so decoding begins near the window;
        // onNewFrameReceived then trims the sample to whole frames.
        val readers = audios.sortedBy { it.startOnTimelineMs }.map { source ->
            AudioFrameReader(
                context,
                source.uuid,
                source.playUri,
                format,
                AudioDecoderProvider.DEFAULT,
                ::onNewFrameReceived
            ).apply {
                seek(Rational(source.startOnSourceMs, 1000L))
            }
        }
        decoders = readers.associateBy { it.uuid }

        // Readers are spread round-robin over the worker groups
        val groupCount = (Runtime.getRuntime().availableProcessors() - 2).coerceAtLeast(2).coerceAtMost(readers.size).coerceAtLeast(1)
        // For example, 8 processors and 5 readers give 5 groups; with no readers the count is
        // still 1, leaving one empty group.
        val groupSize = readers.size / groupCount
        val remainder = readers.size % groupCount
        // Group i takes one extra reader when i < remainder, e.g. 7 readers in 3 groups give
        // readers 0, 3 and 6; 1 and 4; 2 and 5.
        decoderGroups = List(groupCount) { groupIndex ->
            MutableList((remainder >= groupIndex + 1).toInt() + groupSize) { position ->
                readers[position * groupCount + groupIndex]
            }
        }
    }

    /**
     * Written by cancel() and read by finish() and processSamples, which may run on other threads.
     */
    @Volatile
    private var cancelled = false

    /**
     * Blocks until every group thread has ended and the queue is empty, then pumps or clears the
     * mixer, cancels the readers and releases the formatters.
     */
    fun finish() {
        val decodersPool = decoderGroups.map { decoders ->
            thread {
                // On each pass, every reader's pending formatter output is drained before
                // advance(). A reader leaves its group once advance() returns a state other than
                // PAUSED and its formatter, if any, reports finished.
                while (decoders.isNotEmpty()) {
                    decoders.removeAll { decoder ->
                        val formatter = audioFormatters[decoder.uuid]

                        if (formatter != null) {
                            drainFormatter(formatter, decoder.uuid)
                        }

                        val filterFinished = formatter?.isFinished ?: true

                        val playState = decoder.advance()

                        playState != VideoPlayer.PlayState.PAUSED && filterFinished
                    }
                }
            }
        }

        // The poll does not block; the loop ends only when the queue is empty and no group thread
        // was alive before the poll (frames a thread puts as it ends are still taken).
        do {
            val alive = decodersPool.any { it.isAlive }
            val frame = frameQueue.poll()

            frame?.apply {
                mixer.addData(uuid, data)
            }

        } while ((frame != null) || alive)

        // After cancel(), buffered mix data is cleared instead of pumped out.
        if (!cancelled) {
            mixer.pump()
        } else {
            mixer.clear()
        }

        // Runs only after all group threads have ended, so none of them still uses a reader or
        // formatter.
        decoders.values.forEach { it.cancel() }
        audioFormatters.values.forEach { it.release() }
    }

    /**
     * Sets the flag first, so that mixer output from this point on is released rather than
     * forwarded; finish() still does the cleanup.
     */
    fun cancel() {
        cancelled = true
        decoders.values.forEach { it.stop() }
    }

    /**
     * Tags each packet that flush() returns with the clip uuid and queues it.
     */
    private fun drainFormatter(formatter: AudioChain, uuid: ParcelUuid) {
        for (packet in formatter.flush()) {
            frameQueue.put(AudioFrameParams(uuid, packet))
        }
    }

    /**
     * Reader callback. It trims the sample to its clip's window in whole frames and rebases the
     * timestamp by adjustedStartSec. The result goes through the clip's formatter or straight to
     * the queue.
     */
    private fun onNewFrameReceived(audioFrameParams: AudioFrameParams) {
        val sourceUuid = audioFrameParams.uuid
        val sample = audioFrameParams.data

        val timestamp = sample.timestamp

        val sourceParams = sourceStates.getValue(sourceUuid)

        val startSec = sourceParams.startSec
        val adjustedStartSec = sourceParams.adjustedStartSec
        val endSec = sourceParams.endSec

        val buffer = sample.buffer

        val limit = buffer.limit()
        // For example, 17640 bytes at 176400 bytes per second last 1/10 s.
        val durationSec = Rational(limit.toLong(), bytesPerSecond.numerator)

        val normalizedSample = when {
            // A zero-capacity sample carries no audio and is only rebased.
            buffer.capacity() == 0 -> sample.copy(timestamp - adjustedStartSec, buffer)
            // Leading bytes before the window are skipped, rounded down to a whole frame; e.g. a
            // shift of 8822 bytes with 4-byte frames skips 8820.
            timestamp < startSec -> {
                val shiftSec = startSec - timestamp
                val shift = (shiftSec * bytesPerSecond).toInt()
                val frameAlignedShift = shift - shift % (frameSize * format.channelCount)

                when {
                    frameAlignedShift < limit -> {
                        // The sample is restamped at 0, so the offset moves back by the unskipped
                        // remainder (2 bytes' worth above). This keeps later samples continuous
                        // with this one.
                        sourceStates[sourceUuid] = sourceParams.copy(
                            adjustedStartSec = adjustedStartSec - shiftSec + Rational(frameAlignedShift.toLong(), bytesPerSecond.numerator)
                        )

                        buffer.position(frameAlignedShift)

                        // slice() makes the kept bytes start at index 0.
                        sample.copy(Rational(), buffer.slice())
                    }
                    else -> null
                }
            }
            // A sample reaching the window end stops its reader and loses its tail. For example,
            // timestamp 6.45 s, duration 0.1 s and end 6.5 s cut 0.05 s, or 8820 bytes at 176400
            // bytes per second.
            timestamp + durationSec >= endSec -> {
                decoders.getValue(sourceUuid).stop()

                val shift = ((timestamp + durationSec - endSec) * bytesPerSecond).toInt()
                val frameAlignedShift = shift - shift % (frameSize * format.channelCount)

                when {
                    frameAlignedShift < limit -> {
                        buffer.limit(limit - frameAlignedShift)

                        sample.copy(timestamp - adjustedStartSec, buffer)
                    }
                    else -> null
                }
            }
            else -> sample.copy(timestamp - adjustedStartSec, buffer)
        }

        if (normalizedSample != null) {
            normalizedSample.run {
                // With a formatter, the sample is pushed and the formatter's output is drained at
                // once; without one, the sample goes straight to the queue.
                audioFormatters[sourceUuid]?.apply {
                    push(this@run)

                    drainFormatter(this, sourceUuid)
                } ?: frameQueue.put(AudioFrameParams(sourceUuid, this))
            }
        } else {
            // Samples the trim would leave empty are released here.
            sample.release()
        }
    }

    /**
     * Mixer output callback: forwards each sample, or releases it once cancelled.
     */
    private fun processSamples(sample: AudioSamplesHolder) {
        if (!cancelled) {
            onNewData(sample)
        } else {
            sample.release()
        }
    }

    companion object
}
