// Stand-in for the Oboe output stream of the native library native-playback-sdk (the JNI functions
// of OboeAudioOutput), which cannot be had here: an AudioTrack in streaming mode plays the PCM.
package com.fenriro.sdk.playback.internal.avplayer.audio

import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer

internal object NativeOboeStream {

    private class Stream(val track: AudioTrack, val frameBytes: Int) {
        var framesWritten = 0L
    }

    private val streams = HashMap<Long, Stream>()
    private var nextHandle = 1L

    private fun stream(handle: Long) = synchronized(streams) { streams[handle] }

    /** [format] is the AudioFormat encoding (2 = 16-bit PCM). */
    fun create(format: Int, sampleRate: Int, channelCount: Int): Long {
        val mask = if (channelCount == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        val size = AudioTrack.getMinBufferSize(sampleRate, mask, format).coerceAtLeast(4096)
        val track = AudioTrack.Builder()
            .setAudioFormat(AudioFormat.Builder().setEncoding(format).setSampleRate(sampleRate).setChannelMask(mask).build())
            .setBufferSizeInBytes(size)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        val frameBytes = channelCount * if (format == AudioFormat.ENCODING_PCM_FLOAT) 4 else 2
        return synchronized(streams) { nextHandle++.also { streams[it] = Stream(track, frameBytes) } }
    }

    fun play(handle: Long) = stream(handle)?.track?.play() ?: Unit

    fun pause(handle: Long) = stream(handle)?.track?.pause() ?: Unit

    fun flush(handle: Long) {
        stream(handle)?.apply {
            track.flush()
            framesWritten = track.playbackHeadPosition.toLong()
        }
    }

    fun release(handle: Long) {
        synchronized(streams) { streams.remove(handle) }?.track?.release()
    }

    fun getPlaybackPosition(handle: Long, info: AudioTimestampInfo) {
        val stream = stream(handle) ?: return
        val played = stream.track.playbackHeadPosition.toLong()
        info.set(played, (stream.framesWritten - played).toInt(), stream.track.bufferSizeInFrames, 0L)
    }

    /** Writes up to [size] frames from frame [offset] of [buffer] without blocking; returns the frames taken. */
    fun write(handle: Long, buffer: ByteBuffer, offset: Int, size: Int): Int {
        val stream = stream(handle) ?: return 0
        val data = buffer.duplicate()
        data.position(offset * stream.frameBytes)
        data.limit(minOf(data.capacity(), (offset + size) * stream.frameBytes))
        val bytes = stream.track.write(data, data.remaining(), AudioTrack.WRITE_NON_BLOCKING)
        val frames = maxOf(bytes, 0) / stream.frameBytes
        stream.framesWritten += frames
        return frames
    }
}
