package playback.sync

import app.media2.Rational

/**
 * Audio-side synchronization: waits until video has progressed far enough
 * to match the audio position.
 */
interface AudioSync {
    fun interrupt()

    /**
     * In AudioVideoSync, playbackController receives false before a wait and true after it.
     */
    @Throws(InterruptedException::class)
    fun waitForAudio(timestampSec: Rational, playbackController: (Boolean) -> Unit)
    fun signalAudioReady()

    @Throws(InterruptedException::class)
    fun awaitTimestamp(): Rational?
    fun resetAudioPosition()
}
