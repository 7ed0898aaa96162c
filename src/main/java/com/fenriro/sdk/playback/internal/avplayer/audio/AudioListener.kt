package com.fenriro.sdk.playback.internal.avplayer.audio

import app.media2.Rational
import app.media.AudioSample
import java.util.concurrent.CountDownLatch

/**
 * What the audio decoding thread (AudioPlaybackThread2) tells the player side: mixed frames, syncs
 * and the stop, and where it asks the playback position. AudioPlaybackManager hands them on to its
 * playback thread and the A/V sync.
 */
internal abstract class AudioListener {
    abstract fun onClear()
    abstract fun onFrame(frame: AudioSample)
    abstract fun onInterrupt()
    abstract fun onSync(latch: CountDownLatch)
    abstract fun syncTimestamp(): Rational
    abstract fun playbackTimestamp(): Rational

    fun onNewFrame(frame: AudioSample) = onFrame(frame)

    /** Before a sync is queued: wakes a writer waiting on the sync. */
    fun onSyncPrepare() = onInterrupt()

    /** The playback side flushes and counts [latch] down. */
    fun onSyncRequested(latch: CountDownLatch) = onSync(latch)

    fun onStopped() = onClear()

    /** Where playback goes on after a sync; a negative value: it does not. */
    val position: Rational
        get() = syncTimestamp()

    /** Where playback is; numerator -1 when unknown. */
    val positionOrNull: Rational?
        get() = playbackTimestamp()
}
