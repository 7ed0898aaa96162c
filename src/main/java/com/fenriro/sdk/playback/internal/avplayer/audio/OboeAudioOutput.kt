package com.fenriro.sdk.playback.internal.avplayer.audio

import app.media.RecordingParams
import java.nio.ByteBuffer
import java.util.concurrent.Semaphore

class OboeAudioOutput(
) : AudioOutput {

    /**
     * One permit serialises native calls that change or release the handle across threads.
     */
    private val lock = Semaphore(1)

    private val handle =
        nativeCreate(
            RecordingParams.getSampleSize(),
            RecordingParams.getSampleRate(),
            RecordingParams.getChannelCount()
        )
    /**
     * Used as bytes per frame: byte offsets and lengths are divided by it for nativeWrite, and
     * written frames are multiplied back.
     */
    private val channelCount = RecordingParams.getFrameAlignment()

    /**
     * bufferSize 0 with framesAvailable -1 makes hasSpace report true until the first position
     * query fills real values.
     */
    private val timestampInfo = AudioTimestampInfo(0L, -1, 0, 0L)
    private fun updatePlaybackPosition() {
        nativeGetPlaybackPosition(handle, timestampInfo)
    }

    // Frames actually heard so far: frames consumed by the stream minus its output latency.
    override val position: Long
        get() {
            updatePlaybackPosition()
            return timestampInfo.framesRead - timestampInfo.latencyFrames
        }

    private var playing = false
    override fun setPlaying(value: Boolean) {
        // Repeated values return before taking the lock, so native play or pause runs only on a
        // change.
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

    /**
     * Reads the last snapshot, which is refreshed only when position is read; a bufferSize of 0
     * counts as free space.
     */
    override fun hasSpace(): Boolean {
        return timestampInfo.bufferSize == 0 || timestampInfo.framesAvailable < timestampInfo.bufferSize
    }

    val isPlaying: Boolean get() = playing

    override fun flush() {
        lock.acquire()
        try {
            // While playing, the stream is paused for the flush and resumed after it.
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
            // With 4 bytes per frame and 4096 bytes remaining, 1024 frames are offered; if 600 are
            // taken, position moves 2400 bytes and the rest stays for the next call.
            data.position(data.position() + writtenFrames * channelCount)
        } finally {
            lock.release()
        }
    }

    private external fun nativeCreate(format: Int, sampleRate: Int, channelCount: Int): Long
    private external fun nativePlay(handle: Long)
    private external fun nativePause(handle: Long)
    private external fun nativeFlush(handle: Long)
    private external fun nativeRelease(handle: Long)
    private external fun nativeGetPlaybackPosition(handle: Long, info: AudioTimestampInfo)
    private external fun nativeWrite(
        handle: Long,
        buffer: ByteBuffer,
        offset: Int,
        size: Int
    ): Int

    companion object {
        init {
            // Runs once, when the class is first used, so the native methods resolve before any
            // call.
            System.loadLibrary("native-playback-sdk")
        }
    }
}
