// Stand-in for the FFmpeg video decoder of the native library native-ve-sdk (the JNI functions of
// FFmpegVideoDecoder), which cannot be had here: Debian's ffmpeg decodes the first video stream to
// planar YUV 4:2:0 frames on a pipe; the frame times come from the ffprobe packet index
// (NativeMediaExtractor). Frames go to the callback in a ring of queueLimit buffers; one not yet
// given back (releaseBuffer) is not written again, a new buffer joins the ring instead.
package com.fenriro.sdk.ve.media

import android.media.MediaCodecInfo
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue

internal object NativeVideoDecoder {

    private class Decoder(
        val path: String,
        val width: Int,
        val height: Int,
        val times: List<Long>,
        val buffers: MutableList<ByteBuffer>,
        val callback: FFmpegVideoDecoder.DecodeCallback
    ) {
        @Volatile var interrupted = false
        @Volatile var process: Process? = null
        @Volatile var pendingSeekUs = -1L
        val free = LinkedBlockingQueue(buffers.indices.toList())
    }

    private val decoders = HashMap<Long, Decoder>()
    private var nextHandle = 1L

    private fun decoder(handle: Long) = synchronized(decoders) { decoders[handle] }

    /** -1 when the file has no readable video stream. */
    fun init(path: String, queueLimit: Int, callback: FFmpegVideoDecoder.DecodeCallback): Long {
        val probe = NativeMediaExtractor.init(path, true)
        if (probe == 0L) return -1L
        var size = 0 to 0
        NativeMediaExtractor.loadFormat(probe, { _, w, h, _, _, _, _ -> size = w to h }, { _, _, _, _, _ -> })
        val times = NativeMediaExtractor.sampleTimes(probe)
        NativeMediaExtractor.release(probe)
        val (width, height) = size
        if (width <= 0 || height <= 0) return -1L
        val buffers = MutableList(queueLimit.coerceAtLeast(1)) { ByteBuffer.allocateDirect(width * height * 3 / 2) }
        return synchronized(decoders) {
            nextHandle++.also { decoders[it] = Decoder(path, width, height, times, buffers, callback) }
        }
    }

    private fun ffmpeg(): File? = System.getenv("PATH").orEmpty().split(File.pathSeparator)
        .map { File(it, "ffmpeg") }.firstOrNull { it.canExecute() }

    private fun readFully(input: InputStream, bytes: ByteArray): Boolean {
        var read = 0
        while (read < bytes.size) {
            val n = input.read(bytes, read, bytes.size - read)
            if (n < 0) return false
            read += n
        }
        return true
    }

    /** Decodes to the end, from a pending seek position on; false on an error. An interrupt ends it as done (true). */
    fun decode(handle: Long): Boolean {
        val decoder = decoder(handle) ?: return false
        val ffmpeg = ffmpeg() ?: return false
        decoder.interrupted = false
        decoder.callback.onMetaReceived(
            decoder.width, decoder.height, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            decoder.width, decoder.buffers.size, 1L, 1_000_000L
        )
        val frame = ByteArray(decoder.width * decoder.height * 3 / 2)
        var startUs = 0L
        while (true) {
            val seekUs = decoder.pendingSeekUs
            if (seekUs >= 0) {
                decoder.pendingSeekUs = -1L
                startUs = seekUs
                decoder.callback.onSeekPerformed(seekUs)
            }
            val times = decoder.times.filter { it >= startUs }
            val process = try {
                ProcessBuilder(
                    ffmpeg.path, "-v", "error", "-ss", "%.6f".format(java.util.Locale.ROOT, startUs / 1e6),
                    "-i", decoder.path, "-map", "0:v:0", "-f", "rawvideo", "-pix_fmt", "yuv420p", "-vsync", "passthrough", "pipe:1"
                ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            } catch (e: IOException) {
                return false
            }
            decoder.process = process
            var index = 0
            process.inputStream.use { input ->
                while (!decoder.interrupted && decoder.pendingSeekUs < 0 && readFully(input, frame)) {
                    val free = decoder.free.poll()
                        ?: decoder.buffers.size.also { decoder.buffers += ByteBuffer.allocateDirect(frame.size) }
                    val buffer = decoder.buffers[free]
                    buffer.clear()
                    buffer.put(frame).flip()
                    decoder.callback.onFrameDecoded(free, buffer, times.getOrElse(index) { -1L })
                    index++
                }
            }
            process.destroy()
            val ok = process.waitFor() == 0 || decoder.pendingSeekUs >= 0
            if (decoder.interrupted) return true
            if (decoder.pendingSeekUs < 0) return ok
        }
    }

    fun interrupt(handle: Long) {
        decoder(handle)?.apply {
            interrupted = true
            process?.destroy()
        }
    }

    /** The buffer at [index] may be written again; giving one back twice keeps it once. */
    fun releaseBuffer(handle: Long, index: Int) {
        decoder(handle)?.free?.run { if (index !in this) offer(index) }
    }

    fun seekTo(handle: Long, positionUs: Long) {
        decoder(handle)?.pendingSeekUs = positionUs
    }

    fun clear(handle: Long) {
        interrupt(handle)
        synchronized(decoders) { decoders.remove(handle) }
    }
}
