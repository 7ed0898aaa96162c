/*
 * Runs queued audio samples through per-range filter graphs and returns them with back-to-back
 * timestamps. The first push after construction or seekTo builds a SingleAudioFormatter for each
 * configured range that ends after that sample. flush drains pending in order: a sample outside
 * every active range passes straight to output, one inside a range feeds its formatter, and one
 * crossing a range end is split, with an end marker placed between the parts. A step that cannot
 * proceed re-queues its sample at the head of pending and stops the drain until the next flush.
 */
package com.fenriro.sdk.ve.media

import android.os.ParcelUuid
import app.media2.Rational
import app.media.AudioSample
import app.media.RecordingParams
import app.media.SimpleAudioSamplesHolder
import app.audio.decode.AudioFrameParams
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.LinkedList
import java.util.UUID

internal class AudioFormatPipeline(private val info: List<FormatterInfo>) : AudioChain {
    /**
     * Shared by every formatter this pipeline creates; a status of 0 makes formatNext return
     * RETRY_LATER without flushing.
     */
    override val bufferQueue = BufferQueue()

    /**
     * Timestamp given to the next output buffer; null until set by seekTo or taken from the first
     * output sample.
     */
    private var startPts: Rational? = null
    override var isFinished: Boolean = false
    private var initialized = false
    private var filters: MutableList<FormatterData> = mutableListOf()
    private val inactive = mutableListOf<SingleAudioFormatter>()

    private val pending = LinkedList<AudioSample>()
    private val output = LinkedList<AudioSample>()

    private val sampleLength = RecordingParams.getBytesPerSample() * RecordingParams.getChannelCount()
    /**
     * Holds bytes per second, the sample rate times the bytes per frame: with 48000 Hz, 2-byte
     * samples and 2 channels it is 192000, so durationOf(3840) is 1/50 s.
     */
    private val frameDurNs = RecordingParams.getSampleRate().toLong() * sampleLength

    override fun push(data: AudioSample) {
        pending.add(data)
        if (!initialized) {
            initialized = true
            filters = createFormatters(data.timestamp)
        }
    }

    override fun seekTo(timestamp: Rational?) {
        startPts = timestamp
        isFinished = false
        initialized = false
        release()
    }

    override fun flush(): List<AudioSample> {
        while (pending.isNotEmpty()) {
            val buffer = pending.removeFirst()
            // processSample has already put back a sample it returns false for, so breaking here
            // keeps the queue in order.
            if (!processSample(buffer)) {
                break
            }
        }
        val result = output.toList()
        output.clear()
        if (startPts == null) {
            val first = result.firstOrNull() ?: return emptyList()
            startPts = first.timestamp ?: return emptyList()
        }
        return result
            .map { buffer ->
                val startNs = requireNotNull(startPts)
                // Overwritten for each buffer, so after the map it reflects only the last one:
                // true for an empty buffer that is not an end marker.
                isFinished = buffer.buffer.capacity() == 0 && buffer !is FormatterEofHolder
                buffer.buffer.rewind()
                // Source timestamps are ignored: starting at 2 s, buffers of 3840 and 1920 bytes
                // at 192000 bytes/s are stamped 2.00 and 2.02 s and leave startPts at 2.03 s.
                buffer.copy(startNs).apply {
                    startPts = startNs + durationOf(buffer.buffer.remaining())
                }
            }
    }

    override fun release() {
        pending.forEach { it.release() }
        pending.clear()
        output.forEach { it.release() }
        output.clear()
        filters.forEach { it.formatter.clear() }
        filters.clear()
        inactive.forEach { it.clear() }
        inactive.clear()
    }

    private fun durationOf(pos: Int): Rational {
        return Rational(pos.toLong(), frameDurNs)
    }

    private fun ByteBuffer.copyBuffer(): ByteBuffer {
        val new = ByteBuffer.allocateDirect(remaining()).order(ByteOrder.nativeOrder())
        new.put(this)
        new.rewind()
        return new
    }

    private fun onFormatterNewData(data: AudioFrameParams) {
        output.add(data.data)
    }

    /**
     * Ranges ending at or before fromPts are skipped; each kept range gets its own formatter with
     * a random id, the shared queue and onFormatterNewData as its output.
     */
    private fun createFormatters(fromPts: Rational): MutableList<FormatterData> {
        return info
            .filter { it.endSec > fromPts }
            .map {
                val uuid = ParcelUuid(UUID.randomUUID())
                val formatter = SingleAudioFormatter(
                    uuid,
                    filterGraph = it.filterGraph,
                    bufferQueue = bufferQueue,
                    frameListener = ::onFormatterNewData
                )
                FormatterData(
                    it.startSec,
                    it.endSec,
                    formatter
                )
            }
            .toMutableList()
    }

    /**
     * Both range ends are inclusive; formatters removed by formatNext no longer match.
     */
    private fun findFormatter(timestamp: Rational): FormatterData? {
        filters.forEach { data ->
            if (data.startSec <= timestamp && data.endSec >= timestamp) {
                return data
            }
        }
        return null
    }

    private fun SingleAudioFormatter.Status.isFinished(): Boolean {
        return this == SingleAudioFormatter.Status.FAILED || this == SingleAudioFormatter.Status.FINISHED
    }

    private fun SingleAudioFormatter.Status.isSuccess(): Boolean {
        return this == SingleAudioFormatter.Status.SUCCESS
    }

    /**
     * Flushes the formatter once; a FINISHED or FAILED result moves it from filters to inactive,
     * which ends its range for findFormatter and routeSample.
     */
    private fun formatNext(formatterData: FormatterData): SingleAudioFormatter.Status {
        if (bufferQueue.status == 0) {
            return SingleAudioFormatter.Status.RETRY_LATER
        }
        val result = formatterData.formatter.flush()
        if (result.isFinished()) {
            inactive.add(formatterData.formatter)
            filters.remove(formatterData)
        }
        return result
    }

    /**
     * Offers the sample, flushing to make room and retrying once if refused; if the formatter
     * finishes meanwhile the sample counts as handled and is not re-queued, and one still refused
     * goes back to the head of pending.
     */
    private fun tryAddSample(formatterData: FormatterData, samples: AudioSample): Boolean {
        if (formatterData.formatter.add(samples).isSuccess()) {
            formatNext(formatterData)
            return true
        }
        val result = formatNext(formatterData)
        if (result.isFinished()) {
            return true
        }
        return if (result.isSuccess() && formatterData.formatter.add(samples).isSuccess()) {
            formatNext(formatterData)
            true
        } else {
            pending.addFirst(samples)
            false
        }
    }

    /**
     * Holds a sample back until every formatter whose range ended at or before its timestamp has
     * left filters: an end marker is fed to that formatter, any other sample only flushes it, and
     * the sample is re-queued while such a formatter remains.
     */
    private fun routeSample(sample: AudioSample): Boolean {
        val formatter = filters.firstOrNull { sample.timestamp >= it.endSec }
            ?: return true
        val result = if (sample is FormatterEofHolder) {
            tryAddSample(formatter, sample) || return false
        } else {
            formatNext(formatter) != SingleAudioFormatter.Status.RETRY_LATER
        }
        return if (result && filters.none { sample.timestamp >= it.endSec }) {
            true
        } else {
            pending.addFirst(sample)
            false
        }
    }

    private fun processSample(sample: AudioSample): Boolean {
        val buffer = sample.buffer
        val timestamp = sample.timestamp
        val frameDuration = durationOf(buffer.remaining())
        if (!routeSample(sample)) {
            return false
        }
        val formatter = findFormatter(timestamp)
            ?: run {
                output.add(sample)
                return true
            }
        if (bufferQueue.status == 0) {
            pending.addFirst(sample)
            return false
        }
        return if (buffer.capacity() == 0) {
            val added = tryAddSample(formatter, sample)
            if (added && sample !is FormatterEofHolder) {
                pending.addFirst(sample)
            }
            added
        } else {
            when {
                timestamp + frameDuration < formatter.startSec -> {
                    val byteOffset = formatter.startSec
                        .minus(timestamp)
                        .times(Rational(frameDurNs))
                        .toInt()
                    val alignedOffset = byteOffset - (byteOffset % sampleLength)
                    buffer.position(alignedOffset)
                    val nt = SimpleAudioSamplesHolder(timestamp + durationOf(alignedOffset), buffer.copyBuffer())
                    buffer.position(0)
                    // Keep only the part before the offset in the original sample
                    buffer.limit(alignedOffset)
                    output.add(sample)
                    tryAddSample(formatter, nt)
                }

                // The sample crosses the range end: 3840 bytes at 0.99 s with endSec 1.0 s and
                // 192000 bytes/s overrun by 1920 bytes, so the first 1920 bytes go to the
                // formatter, an end marker follows at 1.0 s, and the last 1920 bytes return to
                // pending stamped 1.0 s.
                timestamp + frameDuration >= formatter.endSec -> {
                    val byteOffset = (timestamp + frameDuration)
                        .minus(formatter.endSec)
                        .times(Rational(frameDurNs))
                        .toInt()
                    val alignedOffset = byteOffset - (byteOffset % sampleLength)
                    val oldLimit = buffer.limit()
                    buffer.limit(buffer.limit() - alignedOffset)
                    val nb = buffer.copyBuffer()
                    val nt = SimpleAudioSamplesHolder(timestamp, nb)
                    val et = FormatterEofHolder(timestamp = timestamp + durationOf(nb.remaining()))
                    buffer.limit(oldLimit)
                    buffer.position(buffer.limit() - alignedOffset)
                    if (alignedOffset > 0) {
                        pending.addFirst(sample.copy(formatter.endSec, buffer.slice()))
                    }
                    if (tryAddSample(formatter, nt)) {
                        tryAddSample(formatter, et)
                    } else {
                        // tryAddSample put nt at the head, so index 1 places the marker right
                        // after it and before the re-queued tail.
                        pending.add(1, et)
                        false
                    }
                }
                else -> {
                    // The sample lies wholly inside the range and is released only once the
                    // formatter accepts it.
                    val processed = tryAddSample(formatter, sample)
                    if (processed) {
                        sample.release()
                    }
                    processed
                }
            }
        }
    }
}
