/*
 * Plays PCM ByteBuffers through a native Oboe stream reached by a handle created at construction.
 * A one-permit Semaphore serialises play, pause, flush, release and write on that handle. The
 * position query refreshes a shared AudioTimestampInfo, and hasSpace reads that last snapshot. The
 * companion init loads the native library when the class initialises, before any handle is
 * created.
 */
package com.fenriro.sdk.playback.internal.avplayer.audio

import app.media.RecordingParams
import java.nio.ByteBuffer
import java.util.concurrent.Semaphore

class OboeAudioOutput(
) : AudioOutput {

    private val lock = Semaphore(1)

    private val handle =
        nativeCreate(
            RecordingParams.getSampleSize(),
            RecordingParams.getSampleRate(),
            RecordingParams.getChannelCount()
        )
    /**
     * Converts between bytes and frames in write. Example: with a value of 4, position 8 and 400
     * remaining bytes give offset 2 and size 100 frames.
     */
    private val channelCount = RecordingParams.getFrameAlignment()

    /**
     * With bufferSize 0, hasSpace returns true until the first position query fills real values.
     */
    private val timestampInfo = AudioTimestampInfo(0L, -1, 0, 0L)
    private fun updatePlaybackPosition() {
        nativeGetPlaybackPosition(handle, timestampInfo)
    }

    // Frames actually heard so far: frames consumed by the stream minus its output latency.
    override val position: Long
        get() {
            updatePlaybackPosition()
            // Example: framesRead 48000 with latencyFrames 960 gives 47040.
            return timestampInfo.framesRead - timestampInfo.latencyFrames
        }

    private var playing = false
    override fun setPlaying(value: Boolean) {
        // The flag is checked and set outside the lock. Repeating the current state makes no
        // native call.
        if (playing == value) return
        playing = value
        lock.acquire()
        try {
            if (value) nativePlay(handle)
            else nativePause(handle)
        } finally {
            lock.release()
        }
    }

    override fun hasSpace(): Boolean {
        // Uses values from the last position read, not fresh ones; a bufferSize of 0 counts as
        // having space.
        return timestampInfo.bufferSize == 0 || timestampInfo.framesAvailable < timestampInfo.bufferSize
    }

    val isPlaying: Boolean get() = playing

    override fun flush() {
        lock.acquire()
        try {
            // Pauses only while playing, and resumes afterwards, so the playing state survives the
            // flush.
            if (isPlaying) nativePause(handle)
            nativeFlush(handle)
            if (isPlaying) nativePlay(handle)
        } finally {
            lock.release()
        }
    }

    override fun release() {
        lock.acquire()
        try {
            nativeRelease(handle)
        } finally {
            lock.release()
        }
    }

    override fun write(data: ByteBuffer) {
        lock.acquire()
        try {
            val writtenFrames =
                nativeWrite(
                    handle,
                    data,
                    data.position() / channelCount,
                    data.remaining() / channelCount
                )
            // Advances by the frames actually written (60 frames at 4 bytes moves 8 to 248),
            // leaving the unwritten bytes in remaining.
            data.position(data.position() + writtenFrames * channelCount)
        } finally {
            lock.release()
        }
    }

    private fun nativeCreate(format: Int, sampleRate: Int, channelCount: Int): Long =
        NativeOboeStream.create(format, sampleRate, channelCount)
    private fun nativePlay(handle: Long) = NativeOboeStream.play(handle)
    private fun nativePause(handle: Long) = NativeOboeStream.pause(handle)
    private fun nativeFlush(handle: Long) = NativeOboeStream.flush(handle)
    private fun nativeRelease(handle: Long) = NativeOboeStream.release(handle)
    private fun nativeGetPlaybackPosition(handle: Long, info: AudioTimestampInfo) =
        NativeOboeStream.getPlaybackPosition(handle, info)
    private fun nativeWrite(
        handle: Long,
        buffer: ByteBuffer,
        offset: Int,
        size: Int
    ): Int = NativeOboeStream.write(handle, buffer, offset, size)

    companion object {
        // Runs once, when the class is initialised.
        init {
            System.loadLibrary("native-playback-sdk")
        }
    }
}
