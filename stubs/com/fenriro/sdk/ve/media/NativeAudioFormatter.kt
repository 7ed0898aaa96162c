// Stand-in for the audio side of the native library native-ve-sdk that cannot be had here: the buffer
// queue behind BufferQueue (a pool of output buffers; its status is the count of free ones) and the
// FFmpeg filter graph behind SingleAudioFormatter, for the graphs the app builds (AudioEffectsBuilder):
// "afade" (t=in|out, st, d; linear, as FFmpeg's default curve) and "atempo" (tempo change without
// pitch change, by windowed overlap-add), chained with ','. Interleaved 16-bit PCM in and out.
package com.fenriro.sdk.ve.media

import app.media2.Rational
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt

internal object NativeBufferQueue {

    class Queue(val onStatus: (Int) -> Unit) {
        val buffers = List(COUNT) { ByteBuffer.allocateDirect(BYTES).order(ByteOrder.nativeOrder()) }
        val free = ArrayDeque(buffers.indices.toList())
    }

    private val queues = HashMap<Long, Queue>()
    private var nextHandle = 1L

    fun init(onStatus: (Int) -> Unit): Long = synchronized(queues) {
        nextHandle++.also { queues[it] = Queue(onStatus) }
    }

    fun queue(handle: Long): Queue = synchronized(queues) { queues.getValue(handle) }

    fun status(handle: Long): Int = queue(handle).let { synchronized(it) { it.free.size } }

    /** Takes a free buffer index, or null when all are handed out. */
    fun take(handle: Long): Int? {
        val queue = queue(handle)
        val (index, status) = synchronized(queue) { queue.free.removeFirstOrNull() to queue.free.size }
        if (index != null) queue.onStatus(status)
        return index
    }

    fun give(handle: Long, index: Int) {
        val queue = queue(handle)
        val status = synchronized(queue) {
            if (index !in queue.free) queue.free.addLast(index)
            (queue as Object).notifyAll()
            queue.free.size
        }
        queue.onStatus(status)
    }

    private const val COUNT = 8
    const val BYTES = 4096 * 8
}

internal object NativeAudioFormatter {

    private interface Filter {
        /** Takes frames stamped at [time] (seconds) and returns the frames it lets out. */
        fun process(samples: ShortArray, time: Double): ShortArray
        fun finish(): ShortArray = ShortArray(0)
    }

    private class Fade(private val channels: Int, private val rate: Int, private val fadeIn: Boolean,
                       private val start: Double, private val duration: Double) : Filter {
        override fun process(samples: ShortArray, time: Double): ShortArray = ShortArray(samples.size) { i ->
            val t = time + (i / channels).toDouble() / rate
            // A fade with no d takes effect at once here, while FFmpeg's afade without a duration
            // fades over its default number of samples.
            val progress = if (duration <= 0.0) 1.0 else ((t - start) / duration).coerceIn(0.0, 1.0)
            val gain = if (fadeIn) progress else 1.0 - progress
            (samples[i] * gain).roundToInt().toShort()
        }
    }

    /**
     * This is plain overlap-add at a fixed output hop, without the waveform-similarity alignment
     * of FFmpeg's atempo and without the tempo range check FFmpeg enforces. FFmpeg's named form
     * atempo=tempo=x does not parse here.
     */
    private class Tempo(private val channels: Int, rate: Int, private val tempo: Double) : Filter {
        private val window = (rate * 0.04).toInt()
        private val hop = window / 2
        private val hann = DoubleArray(window) { 0.5 - 0.5 * cos(2 * PI * it / window) }
        private var input = ShortArray(0)
        private var readPos = 0.0
        private val acc = DoubleArray(window * channels)

        override fun process(samples: ShortArray, time: Double): ShortArray {
            input += samples
            val out = ArrayList<Short>()
            while (readPos.toInt() + window <= input.size / channels) {
                val from = readPos.toInt()
                for (f in 0 until window) for (c in 0 until channels) {
                    acc[f * channels + c] += input[(from + f) * channels + c] * hann[f]
                }
                for (i in 0 until hop * channels) out.add(acc[i].roundToInt().coerceIn(-32768, 32767).toShort())
                acc.copyInto(acc, 0, hop * channels)
                acc.fill(0.0, (window - hop) * channels)
                readPos += hop * tempo
            }
            val drop = readPos.toInt()
            input = input.copyOfRange(drop * channels, input.size)
            readPos -= drop
            return out.toShortArray()
        }

        override fun finish(): ShortArray {
            // the tail shorter than a window goes out at the tempo, with the overlap still held
            val left = ((input.size / channels - readPos.toInt()) / tempo).toInt().coerceAtMost(window - hop)
            return ShortArray((hop + left) * channels) { i ->
                if (i < hop * channels) acc[i].roundToInt().coerceIn(-32768, 32767).toShort()
                else input.getOrElse(readPos.toInt() * channels + ((i - hop * channels) / channels * tempo).toInt() * channels + i % channels) { 0 }
            }
        }
    }

    private class Graph(
        val channels: Int, val rate: Int, val filters: List<Filter>, val wait: Boolean,
        val callback: SingleAudioFormatter.NativeListener, val queue: Long
    ) {
        val pending = ArrayDeque<ShortArray>()
        var pendingOffset = 0
        var start: Rational? = null
        var emitted = 0L
        var ended = false
    }

    private val graphs = HashMap<Long, Graph>()
    private var nextHandle = 1L

    /**
     * Only a plain chain split on ',' is read. FFmpeg's ';' between chains and its [label] links
     * are not understood here.
     */
    private fun parse(graph: String, channels: Int, rate: Int): List<Filter> = graph.split(',').filter { it.isNotBlank() }.map { text ->
        val name = text.substringBefore('=').trim()
        // FFmpeg also takes filter options by position or by their long names. Here only key=value
        // pairs are kept, and afade reads just t, st and d, so ss, ns and curve have no effect.
        val options = text.substringAfter('=', "").split(':').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        // FFmpeg durations may also end in "us" or be written as [HH:]MM:SS, and such values throw
        // NumberFormatException here.
        fun seconds(value: String?) = when {
            value == null -> 0.0
            value.endsWith("ms") -> value.removeSuffix("ms").toDouble() / 1000
            else -> value.removeSuffix("s").toDouble()
        }
        when (name) {
            "afade" -> Fade(channels, rate, options["t"] != "out", seconds(options["st"]), seconds(options["d"]))
            "atempo" -> Tempo(channels, rate, text.substringAfter('=').toDouble())
            else -> throw IllegalArgumentException("Filter $name is not supported")
        }
    }

    fun init(format: AudioDecoder.Format, filters: String, wait: Boolean, callback: SingleAudioFormatter.NativeListener, queue: Long): Long {
        val graph = Graph(format.channelCount, format.sampleRate, parse(filters, format.channelCount, format.sampleRate), wait, callback, queue)
        return synchronized(graphs) { nextHandle++.also { graphs[it] = graph } }
    }

    private fun graph(handle: Long) = synchronized(graphs) { graphs[handle] }

    /** 1 success, 0 finished (the input had already ended), 2 failed. */
    fun add(handle: Long, data: ByteBuffer?, offset: Int, frames: Int, num: Long, den: Long): Int {
        val graph = graph(handle) ?: return 2
        synchronized(graph) {
            if (graph.ended) return 0
            if (data == null) {
                graph.ended = true
                graph.filters.fold(ShortArray(0)) { carried, filter ->
                    // what an earlier filter lets out at the end still runs through the later ones
                    val through = if (carried.isEmpty()) carried else filter.process(carried, 0.0)
                    through + filter.finish()
                }.takeIf { it.isNotEmpty() }?.let { graph.pending.addLast(it) }
                return 1
            }
            val shorts = ShortArray(frames * graph.channels)
            data.duplicate().order(ByteOrder.nativeOrder()).apply { position(offset) }.asShortBuffer().get(shorts)
            val time = Rational(num, den)
            if (graph.start == null) graph.start = time
            val out = graph.filters.fold(shorts) { samples, filter -> filter.process(samples, time.toDouble()) }
            if (out.isNotEmpty()) graph.pending.addLast(out)
            return 1
        }
    }

    /** Hands out what the graph let through: 0 all out after the end, 1 more may come, 3 no free buffer. */
    fun flush(handle: Long): Int {
        val graph = graph(handle) ?: return 2
        synchronized(graph) {
            while (graph.pending.isNotEmpty()) {
                var index = NativeBufferQueue.take(graph.queue)
                if (index == null && graph.wait) {
                    val queue = NativeBufferQueue.queue(graph.queue)
                    synchronized(queue) { if (queue.free.isEmpty()) (queue as Object).wait() }
                    index = NativeBufferQueue.take(graph.queue)
                }
                index ?: return 3
                val buffer = NativeBufferQueue.queue(graph.queue).buffers[index]
                val head = graph.pending.first()
                val count = minOf(head.size - graph.pendingOffset, NativeBufferQueue.BYTES / 2) / graph.channels * graph.channels
                buffer.clear()
                buffer.asShortBuffer().put(head, graph.pendingOffset, count)
                graph.pendingOffset += count
                if (graph.pendingOffset >= head.size) {
                    graph.pending.removeFirst()
                    graph.pendingOffset = 0
                }
                val time = (graph.start ?: Rational()) + Rational(graph.emitted, graph.rate.toLong())
                graph.emitted += count / graph.channels
                graph.callback.onAudioBufferConverted(index, buffer, time.numerator, time.denominator, count / graph.channels)
            }
            return if (graph.ended) 0 else 1
        }
    }

    fun releaseBuffer(handle: Long, index: Int) {
        val graph = graph(handle) ?: return
        NativeBufferQueue.give(graph.queue, index)
    }

    /** Drops what the graph holds; buffers still out come back to the queue through releaseBuffer. */
    fun clear(handle: Long) {
        val graph = graph(handle) ?: return
        synchronized(graph) {
            graph.pending.clear()
            graph.ended = true
        }
    }
}
