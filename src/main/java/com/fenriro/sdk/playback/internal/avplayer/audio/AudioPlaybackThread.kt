/*
 * Plays decoded audio on its own thread. Callers queue sample holders, flushes and a stop, and run
 * handles them in order. Each sample buffer is copied to the optional frame sink, then written to
 * the AudioOutput piece by piece, pacing against AudioSync after each write. While paused with a
 * full output, the writer waits on a condition until setPlaying(true) or a stop wakes it.
 * stopPlayback drops queued samples and queues a flush that resets the position state, and
 * shutdown uses it before ending the loop and releasing the output.
 */
package com.fenriro.sdk.playback.internal.avplayer.audio

import app.media2.Rational
import app.player.FrameSink
import playback.sync.AudioSync
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import app.media.AudioSample as AudioSamplesHolder
import app.media.RecordingParams
import app.media.SimpleAudioSamplesHolder as SilentSamplesHolder

internal class AudioPlaybackThread(
    private val sync: AudioSync,
    private val audioListener: FrameSink?,
    private val onBufferReleased: () -> Unit,
    private val audioOutput: AudioOutput
) : Thread("AVPlayerAudioSink") {
    private sealed class PlaybackMessage {
        data class Samples(val holder: AudioSamplesHolder) : PlaybackMessage()
        data class Flush(val latch: CountDownLatch?) : PlaybackMessage()
        object StopMessage : PlaybackMessage()
    }

    @Volatile
    private var playing = false

    @Volatile
    private var stopping = false

    private val lock = ReentrantLock()

    private val condition = lock.newCondition()

    private val messages = LinkedBlockingQueue<PlaybackMessage>(Int.MAX_VALUE)

    /**
     * Timestamp of the first sample written since the last flush. A numerator of -1 marks it
     * unset, so the next holder's timestamp is taken.
     */
    @Volatile
    private var basePosition = Rational()

    /**
     * The last position passed to sync.waitForAudio, so the same position is not waited on twice.
     */
    private var lastWaitTime = Rational(-1)

    private val onPlayingChanged: (Boolean) -> Unit = { playing ->
        lock.lock()
        try {
            // The output plays only when both the sync callback and setPlaying ask for playback.
            audioOutput.setPlaying(playing && this.playing)
        } finally {
            lock.unlock()
        }
    }

    private fun flush(latch: CountDownLatch?) {
        lock.lock()
        try {
            audioListener?.flush()
            sync.resetAudioPosition()
            audioOutput.flush()
            basePosition = Rational(-1)
            lastWaitTime = Rational(-1)
            // Clearing stopping lets samples queued after this flush be written again.
            stopping = false
            latch?.countDown()
        } finally {
            lock.unlock()
        }
    }

    private fun writeSamples(holder: AudioSamplesHolder) {
        val buffer = holder.buffer
        if (basePosition.numerator == -1L) {
            basePosition = holder.timestamp
        }
        // The listener gets its own copy, the original buffer is rewound for the output
        audioListener?.accept(
            SilentSamplesHolder(
                holder.timestamp,
                ByteBuffer.allocateDirect(buffer.remaining()).apply {
                    put(buffer)
                    rewind()
                }.also { buffer.rewind() }
            )
        )
        // The loop ends when the whole buffer is written or when stopPlayback sets stopping; in
        // that case the rest of the buffer is dropped.
        while (buffer.hasRemaining() && !stopping) {
            audioOutput.write(buffer)
            syncToAudioClock()
            // While paused with a full output buffer, wait until playback resumes or is stopped
            if (!playing && !stopping && audioOutput.hasSpace().not()) {
                lock.withLock {
                    while (!playing && !stopping) {
                        condition.await()
                    }
                }
            }
        }
        // The holder is released in both cases, including a write cut short by stopping.
        holder.release()
        onBufferReleased.invoke()
    }

    fun currentPosition(): Rational? {
        val framesPerSecond = audioOutput.position
        if (framesPerSecond < 0) return null
        // The output count is treated as frames and divided by the sample rate. For example, 24000
        // frames at 48000 Hz add 1/2 to basePosition. A negative count gives null.
        return basePosition + Rational(framesPerSecond, RecordingParams.getSampleRate().toLong())
    }

    private fun syncToAudioClock() {
        val currentPosition = currentPosition()
        // Returns early while stopping, when the position is unknown, or when the position has not
        // moved since the last wait.
        if (stopping || currentPosition == lastWaitTime || currentPosition == null) {
            return
        }
        lastWaitTime = currentPosition
        sync.waitForAudio(currentPosition, onPlayingChanged)
    }

    val isPlaying get() = playing

    fun shutdown() {
        audioOutput.setPlaying(false)
        stopPlayback()
        // stopPlayback has already queued a flush, so the loop runs it and then takes StopMessage
        // and exits. join waits for that before the output is released.
        messages.put(PlaybackMessage.StopMessage)
        join()
        audioOutput.release()
    }

    fun setPlaying(newState: Boolean) {
        lock.withLock {
            // Repeating the current state does nothing.
            if (playing == newState) return
            playing = newState
            audioOutput.setPlaying(playing)
            if (newState) {
                // Wakes writeSamples if it is waiting while paused with a full output.
                condition.signalAll()
            }
        }
    }

    fun submit(frame: AudioSamplesHolder) {
        messages.put(PlaybackMessage.Samples(frame))
    }

    fun stopPlayback(latch: CountDownLatch? = null) {
        // Pending samples are dropped, pending flushes are released and a pending stop is kept
        val releasedMessages = ArrayList<PlaybackMessage>()
        messages.drainTo(releasedMessages)
        releasedMessages.forEach { msg ->
            if (msg is PlaybackMessage.Samples) {
                msg.holder.release()
            } else if (msg is PlaybackMessage.Flush) {
                msg.latch?.countDown()
            } else if (msg is PlaybackMessage.StopMessage) {
                messages.put(msg)
            }
        }
        // Set after draining, so the writer leaves both its write loop and its paused wait.
        stopping = true
        lock.withLock {
            condition.signalAll()
        }
        sync.signalAudioReady()
        // The flush's latch is counted down when the playback thread runs that flush.
        messages.put(PlaybackMessage.Flush(latch))
    }

    override fun run() {
        while (true) {
            when (val msg = messages.take()) {
                is PlaybackMessage.Flush -> {
                    flush(msg.latch)
                }

                is PlaybackMessage.StopMessage -> {
                    // Ends the thread; any messages still queued are not handled.
                    break
                }

                is PlaybackMessage.Samples -> {
                    writeSamples(msg.holder)
                }
            }
        }
    }
}
