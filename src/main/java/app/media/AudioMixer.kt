/*
 * Mixes several timed audio sources into one stream of pooled buffers handed to onNewData. Callers
 * queue samples per source uuid with addData, which pumps: drain mixes the span that every active
 * source has data for, and emitReadyRange fills gaps where no source plays with zeroed chunks. A
 * zero-capacity sample marks a source's end, and its timestamp gives that end relative to
 * startSec. position is the shared clock that mixing and silence advance, and isStarved reports
 * when the buffer pool ran dry.
 */
package app.media

import android.os.ParcelUuid
import app.media2.Rational
import com.fenriro.sdk.core.data.AudioSamplesMixer
import java.nio.ByteBuffer
import java.util.LinkedList
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt

class AudioMixer @JvmOverloads constructor(
    sources: List<Source>,
    private val bufferProvider: MediaBufferPool = BufferPool(5),
    private val onNewData: (AudioSample) -> Unit,
) {
    /**
     * Set when the pool had no free buffer on the last mix or silence attempt.
     */
    private var underrun = false

    data class Source(val uuid: ParcelUuid = ParcelUuid(UUID.randomUUID()),
                      val startSec: Rational = Rational(),
                      val durationSec: Rational = NO_SOURCE,
                      val volume: Float) {
        constructor(uuid: ParcelUuid, volume: Float): this(uuid, Rational(), NO_SOURCE, volume)
    }

    private val sourcesById = sources.associateBy { it.uuid }
    /**
     * Per-source FIFO of queued samples; a head's buffer position marks how much of it has already
     * been mixed.
     */
    private val pendingSamples = sources.associate { it.uuid to LinkedList<AudioSample>() }
    /**
     * With a single source at volume 1, samples pass through unmixed, only shifted by startSec.
     */
    private val unityVolume = sources.singleOrNull()?.volume == 1f
    private var position = Rational()

    /**
     * Bytes per frame; for example 2 bytes × 2 channels gives 4, and sizes below are rounded down
     * to whole frames.
     */
    private val frameSize = RecordingParams.getBytesPerSample() * RecordingParams.getChannelCount()

    /**
     * Byte offset to seconds; with frameSize 4 at 44100 Hz, 32000 bytes is 32000/176400 ≈ 0.18 s.
     */
    private fun positionToTime(posBytes: Int): Rational =
        Rational(posBytes.toLong(), frameSize * RecordingParams.getSampleRate().toLong())

    private fun isEofSignal(sample: AudioSample) =
        sample.buffer.capacity() == 0

    /**
     * Copies share refCount, so pool slot dataIndex is freed only after the original and every
     * copy are released.
     */
    private inner class MixedSample(override val timestamp: Rational,
                                    override val buffer: ByteBuffer,
                                    private val dataIndex: Int,
                                    private val refCount: AtomicInteger = AtomicInteger(1)) : AudioSample {

        override fun copy(timestamp: Rational, buffer: ByteBuffer) =
            MixedSample(timestamp, buffer, dataIndex, refCount.also { it.incrementAndGet() })

        override fun release() {
            if (refCount.decrementAndGet() == 0) {
                bufferProvider.releaseBuffer(dataIndex)
            }
        }
    }

    // Converts a duration in seconds into a byte count.
    private fun subtractOneFrame(timeSec: Rational): Rational =
        timeSec * Rational(frameSize * RecordingParams.getSampleRate().toLong())

    /**
     * Returns null when the pool is empty (marking underrun), nothing is queued, or an active
     * source still lacks data.
     */
    private fun nextMix(): AudioSample? {
        if (!bufferProvider.isAvailable()) {
            underrun = true
            return null
        }
        underrun = false
        if (pendingSamples.values.none { it.isNotEmpty() } || !hasMixableSamples())
            return null
        if (unityVolume) {
            val (uuid, samples) = pendingSamples.entries.first()
            return samples.pop().let { it.copy(it.timestamp + sourcesById.getValue(uuid).startSec) }
        }
        // minTs is the earliest unmixed time over all sources; maxTs is the earliest end of any
        // source's queued data, so a mix covers only time every source can fill.
        var minTs = Rational(Long.MAX_VALUE)
        var maxTs = Rational(Long.MAX_VALUE)
        for ((uuid, samples) in pendingSamples) {
            if (samples.isNotEmpty() && !isEofSignal(samples.first())) {
                val src = sourcesById.getValue(uuid)
                minTs = minOf(samples.first().timestamp + src.startSec + positionToTime(samples.first().buffer.position()), minTs)
                samples.last { !isEofSignal(it) }.let {
                    maxTs = minOf(it.timestamp + src.startSec + positionToTime(it.buffer.limit()), maxTs)
                }
            }
        }
        if (minTs.numerator == Long.MAX_VALUE)
            return null

        maxTs = minOf(minTs + positionToTime(32_000), maxTs)

        var dataSize = subtractOneFrame(maxTs - minTs).toInt()
        // Round down to whole frames, e.g. 1003 bytes with frameSize 4 becomes 1000.
        dataSize -= dataSize % frameSize

        if (dataSize <= 0)
            return null

        val bb = bufferProvider.dequeueBuffer(dataSize)
        return bb.data.let { buf ->
            buf.limit(dataSize)
            buf.rewind()

            AudioSamplesMixer.erase(buf)
            for ((uuid, samples) in pendingSamples) {
                val first = samples.firstOrNull() ?: continue
                val sampleTime = first.timestamp + sourcesById.getValue(uuid).startSec + positionToTime(first.buffer.position())
                if (sampleTime > maxTs)
                    continue

                // Byte offset of this source inside the output, e.g. 0.01 s after minTs at 176400
                // bytes/s is 1764; negative offsets clamp to 0.
                var offset = subtractOneFrame(sampleTime - minTs).toInt()
                offset -= offset % frameSize
                buf.position(maxOf(offset, 0))

                val iter = samples.iterator()
                while (iter.hasNext()) {
                    val it = iter.next()
                    if (isEofSignal(it)) {
                        continue
                    }
                    // Gain is volume in 1/256 steps, so volume 0.5 passes 128; a sample with
                    // nothing left is released and dropped.
                    AudioSamplesMixer.mixSamples(it.buffer, buf, (256 * sourcesById.getValue(uuid).volume).roundToInt())
                    if (!it.buffer.hasRemaining()) {
                        it.release()
                        iter.remove()
                    }
                }
            }

            buf.rewind()

            position = minTs + positionToTime(buf.limit())
            return MixedSample(minTs, buf, bb.index)
        }
    }

    /**
     * A trailing end marker's timestamp wins over durationSec, which may be NO_SOURCE for an
     * unknown length.
     */
    private fun getSourceEnd(source: Source): Rational {
        val list = pendingSamples[source.uuid]
        val eofSig = list?.lastOrNull()?.takeIf { isEofSignal(it) }
        return eofSig?.timestamp ?: source.durationSec
    }

    /**
     * Emits zeroed chunks of at most 32000 bytes from position toward end; on an empty pool it
     * stops with position after the last chunk, so a later pump resumes.
     */
    private fun emitSilence(start: Rational, end: Rational) {
        underrun = false

        var amount = subtractOneFrame(end - start).toInt()
        while (amount >= frameSize) {
            if (!bufferProvider.isAvailable()) {
                underrun = true
                break
            }

            val size = minOf(amount, 32_000)
            val bufSize = size - size % frameSize

            val bb = bufferProvider.dequeueBuffer(bufSize)
            val c = bb.data.also {
                it.rewind()
                AudioSamplesMixer.erase(it)
            }
            val duration = positionToTime(bufSize)
            amount -= bufSize

            c.limit(bufSize)
            c.rewind()
            val sample = MixedSample(position, c, bb.index)
            position += duration

            onNewData(sample)
        }
        // Less than a frame is left: position moves to end without a chunk, so the next source
        // starts.
        if (!underrun) position = end
    }

    /**
     * Returns false while any source plays at position; otherwise fills the gap up to the next
     * source start, e.g. position 2 s and a source starting at 5 s gives 3 s of silence.
     */
    private fun emitReadyRange(): Boolean {
        if (sourcesById.values.any { src ->
                position.compareTo(src.startSec) >= 0 &&
                (getSourceEnd(src) == NO_SOURCE || position.compareTo(src.startSec + getSourceEnd(src)) < 0)
            })
            return false

        var srcStart = position
        var srcEnd = Rational(Long.MAX_VALUE)
        for (src in sourcesById.values) {
            val e = src.startSec + getSourceEnd(src)
            if (e <= position)
                srcStart = maxOf(srcStart, e)

            if (src.startSec > position)
                srcEnd = minOf(srcEnd, src.startSec)
        }

        if (srcEnd.numerator != Long.MAX_VALUE && srcStart < srcEnd) {
            emitSilence(srcStart, srcEnd)
            return true
        }

        return false
    }

    private fun drain() {
        var m = nextMix()
        while (m != null) {
            onNewData(m)
            m = nextMix()
        }
    }

    /**
     * A source is active once started and not known to be past its end or holding only its end
     * marker; mixing waits until every active source has real data.
     */
    private fun hasMixableSamples(): Boolean {
        return pendingSamples
            .map { (uuid, samples) ->
                Triple(uuid, samples, sourcesById.getValue(uuid))
            }.filter { (_, samples, src) ->
                src.startSec <= position &&
                        (src.durationSec == NO_SOURCE ||
                                (src.startSec + getSourceEnd(src) >= position &&
                                        samples.singleOrNull()?.let { !isEofSignal(it) } != false))
            }
            .let { active ->
                active.isNotEmpty() && active.all { (_, samples, _) ->
                    samples.any { !isEofSignal(it) }
                }
            }
    }

    /**
     * getValue throws for a uuid not given at construction.
     */
    fun addData(uuid: ParcelUuid, data: AudioSample) {
        pendingSamples.getValue(uuid).add(data)
        pump()
    }

    /**
     * Mix, then fill any silent gap, then mix sources the new position has reached.
     */
    fun pump() {
        drain()
        if (emitReadyRange()) {
            drain()
        }
    }

    fun isStarved() = underrun

    fun clear() = pendingSamples.forEach { (_, samples) ->
        samples.forEach { it.release() }
        samples.clear()
    }

    /**
     * Only moves the clock; queued samples are kept.
     */
    fun seek(positionSec: Rational) {
        position = positionSec
    }

    companion object {
        private val NO_SOURCE = Rational(-1, 1)
    }
}
