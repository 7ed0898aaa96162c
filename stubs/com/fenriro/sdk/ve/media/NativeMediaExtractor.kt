// Stand-in for the FFmpeg demuxer of the native library native-ve-sdk (the JNI functions of
// FFmpegMediaExtractor), which cannot be had here: Debian's ffprobe (package ffmpeg) reads the
// stream format and the packet index (time, key flag, file position, size) of the first video or
// audio stream; samples are read from the file at those positions.
package com.fenriro.sdk.ve.media

import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong

internal object NativeMediaExtractor {

    private class Packet(val timeUs: Long, val key: Boolean, val pos: Long, val size: Int)

    private class Source(val path: String, val stream: JSONObject, val packets: List<Packet>) {
        var index = 0
    }

    private val sources = HashMap<Long, Source>()
    private var nextHandle = 1L

    private fun seconds(value: String?): Long =
        value?.toDoubleOrNull()?.let { (it * TimeUnit.SECONDS.toMicros(1)).roundToLong() } ?: -1L

    /** 0 when the file has no stream of that kind or cannot be read. */
    fun init(path: String, isVideo: Boolean): Long {
        val ffprobe = System.getenv("PATH").orEmpty().split(File.pathSeparator)
            .map { File(it, "ffprobe") }.firstOrNull { it.canExecute() } ?: return 0L
        val json = try {
            val process = ProcessBuilder(
                ffprobe.path, "-v", "error", "-select_streams", if (isVideo) "v:0" else "a:0",
                "-show_streams", "-show_packets", "-of", "json", path
            ).start()
            val out = process.inputStream.bufferedReader().readText()
            if (process.waitFor() != 0) return 0L
            JSONObject(out)
        } catch (e: Exception) {
            return 0L
        }
        val stream = json.optJSONArray("streams")?.optJSONObject(0) ?: return 0L
        val packets = json.optJSONArray("packets")?.let { array ->
            (0 until array.length()).map { array.getJSONObject(it) }.map {
                Packet(seconds(it.optString("pts_time")), it.optString("flags").startsWith("K"),
                    it.optString("pos").toLongOrNull() ?: -1L, it.optInt("size"))
            }
        }.orEmpty()
        return synchronized(sources) { nextHandle++.also { sources[it] = Source(path, stream, packets) } }
    }

    private fun source(handle: Long) = synchronized(sources) { sources[handle] }

    fun loadFormat(
        handle: Long,
        onVideo: (String, Int, Int, Int, Float, Long, ByteArray?) -> Unit,
        onAudio: (String, Int, Int, Long, ByteArray?) -> Unit
    ) {
        val source = source(handle) ?: return
        val stream = source.stream
        val durationUs = seconds(stream.optString("duration"))
        if (stream.optString("codec_type") == "video") {
            val rate = stream.optString("r_frame_rate").split('/')
            val fps = rate.getOrNull(0)?.toFloatOrNull()?.div(rate.getOrNull(1)?.toFloatOrNull() ?: 1f) ?: 0f
            val rotation = stream.optJSONObject("tags")?.optString("rotate")?.toIntOrNull() ?: 0
            onVideo(stream.optString("codec_name"), stream.optInt("width"), stream.optInt("height"), rotation, fps, durationUs, null)
        } else {
            onAudio(stream.optString("codec_name"), stream.optString("sample_rate").toIntOrNull() ?: 0, stream.optInt("channels"), durationUs, null)
        }
    }

    fun advance(handle: Long): Boolean = source(handle)?.run { index++; index < packets.size } ?: false

    /** -1 past the last sample. */
    fun sampleTime(handle: Long): Long = source(handle)?.run { packets.getOrNull(index)?.timeUs } ?: -1L

    fun isKeyFrame(handle: Long): Boolean = source(handle)?.run { packets.getOrNull(index)?.key } ?: false

    fun readSamples(handle: Long, buffer: ByteBuffer): Int {
        val source = source(handle) ?: return -1
        val packet = source.packets.getOrNull(source.index) ?: return -1
        if (packet.pos < 0 || packet.size > buffer.remaining()) return -1
        val bytes = ByteArray(packet.size)
        RandomAccessFile(source.path, "r").use {
            it.seek(packet.pos)
            it.readFully(bytes)
        }
        buffer.put(bytes)
        return packet.size
    }

    /** To the last key frame at or before [positionUs] (the first sample when there is none). */
    fun seekTo(handle: Long, positionUs: Long) {
        val source = source(handle) ?: return
        source.index = source.packets.indices.lastOrNull {
            source.packets[it].key && source.packets[it].timeUs <= positionUs
        } ?: 0
    }

    /** Presentation times of all samples, in order. */
    fun sampleTimes(handle: Long): List<Long> = source(handle)?.packets?.map { it.timeUs }?.sorted().orEmpty()

    fun release(handle: Long) {
        synchronized(sources) { sources.remove(handle) }
    }
}
