// Stand-in for the FFmpeg audio decoder of the native library native-ve-sdk (FFmpegAudioDecoder with its
// JNI side), which cannot be had here. Android's MediaExtractor/MediaCodec do not serve under
// Robolectric (the extractor knows only tracks a test registers, the codec passes bytes through
// undecoded), so, as for the video decoder, Debian's ffmpeg decodes the first audio stream and
// converts it to the asked PCM format (-1 keeps the source's channel count or rate) on a pipe.
// Chunks go to the frame listener in a ring of buffers it hands back with releaseOutputBuffer.
package com.fenriro.sdk.ve.media

import android.content.Context
import android.media.AudioFormat
import android.net.Uri
import app.media2.Rational
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class FFmpegAudioDecoder(
    private val context: Context,
    private val sourceUri: Uri,
    private val formatListener: AudioDecoder.FormatListener?,
    private val frameListener: AudioDecoder.FrameListener,
    private val outFormat: AudioDecoder.Format,
    private val waitForNewBuffers: Boolean = true
) : AudioDecoder {

    private val lock = Object()
    private val free = ArrayDeque<Int>()
    private var buffers: List<ByteBuffer> = emptyList()
    private var format: AudioDecoder.Format? = null
    private var process: Process? = null
    private var input: InputStream? = null
    private var startUs = 0L
    private var frames = 0L
    @Volatile
    private var stopped = false

    override fun play(): VideoPlayer.PlayState {
        stopped = false
        val stream = input ?: open() ?: return VideoPlayer.PlayState.FAILED
        val format = requireNotNull(format)
        val frameBytes = format.channelCount * bytesPerSample(format.format)
        while (true) {
            val index = synchronized(lock) {
                while (free.isEmpty() && waitForNewBuffers && !stopped) lock.wait()
                if (stopped) return VideoPlayer.PlayState.FINISHED
                free.removeFirstOrNull()
            } ?: return VideoPlayer.PlayState.PAUSED
            val buffer = buffers[index]
            val read = readFully(stream, buffer.array())
            val count = read / frameBytes
            if (count == 0) {
                releaseOutputBuffer(index)
                val failed = process?.waitFor() != 0 && frames == 0L
                return if (failed) VideoPlayer.PlayState.FAILED else VideoPlayer.PlayState.FINISHED
            }
            buffer.clear()
            buffer.limit(count * frameBytes)
            val time = Rational(startUs, 1_000_000L) + Rational(frames, format.sampleRate.toLong())
            frames += count
            frameListener.onFrameDecoded(format, index, buffer, time, count)
            if (!waitForNewBuffers) return VideoPlayer.PlayState.PAUSED
        }
    }

    override fun releaseOutputBuffer(index: Int) = synchronized(lock) {
        if (index in buffers.indices && index !in free) free.addLast(index)
        lock.notifyAll()
    }

    override fun stopDecoding() = synchronized(lock) {
        stopped = true
        lock.notifyAll()
    }

    /** Position in microseconds; the next play() decodes from there. */
    override fun seekTo(position: Long) {
        close()
        startUs = position.coerceAtLeast(0L)
    }

    override fun clear() = close()

    override fun prepare() = stopDecoding()

    override fun setVolume(volume: Int) = releaseOutputBuffer(volume)

    private fun close() {
        process?.destroy()
        process = null
        input = null
        frames = 0L
    }

    private fun path(): String? {
        if (sourceUri.scheme == null || sourceUri.scheme == "file") return sourceUri.path
        // ffmpeg reads files: other uris are copied once to the cache folder
        val copy = File(context.cacheDir, "audio-decoder-" + sourceUri.toString().hashCode())
        if (!copy.exists()) {
            context.contentResolver.openInputStream(sourceUri)?.use { from -> copy.outputStream().use { from.copyTo(it) } }
                ?: return null
        }
        return copy.path
    }

    private fun tool(name: String): String? = System.getenv("PATH").orEmpty().split(File.pathSeparator)
        .map { File(it, name) }.firstOrNull { it.canExecute() }?.path

    private fun open(): InputStream? {
        val path = path() ?: return null
        val ffmpeg = tool("ffmpeg") ?: return null
        val chosen = format ?: run {
            val probe = ProcessBuilder(
                tool("ffprobe") ?: return null, "-v", "error", "-select_streams", "a:0",
                "-show_entries", "stream=sample_rate,channels", "-of", "csv=p=0", path
            ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val fields = probe.inputStream.bufferedReader().readText().trim().split(",")
            probe.waitFor()
            val rate = fields.getOrNull(0)?.toIntOrNull() ?: return null
            val channels = fields.getOrNull(1)?.toIntOrNull() ?: return null
            AudioDecoder.Format(
                outFormat.format,
                outFormat.channelCount.takeIf { it > 0 } ?: channels,
                outFormat.sampleRate.takeIf { it > 0 } ?: rate
            ).also { chosen ->
                format = chosen
                val bytes = CHUNK_FRAMES * chosen.channelCount * bytesPerSample(chosen.format)
                buffers = List(BUFFER_COUNT) { ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN) }
                synchronized(lock) { free.addAll(buffers.indices) }
                formatListener?.onFormatChanged(chosen)
            }
        }
        val sampleFormat = when (chosen.format) {
            AudioFormat.ENCODING_PCM_FLOAT -> "f32le"
            AudioFormat.ENCODING_PCM_8BIT -> "u8"
            else -> "s16le"
        }
        val started = ProcessBuilder(
            ffmpeg, "-v", "error", "-ss", (startUs / 1_000_000.0).toString(), "-i", path, "-vn", "-sn", "-dn",
            "-f", sampleFormat, "-ac", chosen.channelCount.toString(), "-ar", chosen.sampleRate.toString(), "pipe:1"
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        started.outputStream.close()
        process = started
        input = started.inputStream
        return started.inputStream
    }

    private fun readFully(stream: InputStream, bytes: ByteArray): Int {
        var read = 0
        while (read < bytes.size) {
            val n = stream.read(bytes, read, bytes.size - read)
            if (n < 0) break
            read += n
        }
        return read
    }

    private fun bytesPerSample(encoding: Int) = audio.AudioInput.sampleSizeInBytes(encoding)

    private companion object {
        const val CHUNK_FRAMES = 4096
        const val BUFFER_COUNT = 8
    }
}
