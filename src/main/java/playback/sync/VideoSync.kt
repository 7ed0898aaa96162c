package playback.sync

import video2.PlaybackState

/**
 * Video-side synchronization: waits until audio has caught up with the video position.
 */
interface VideoSync {
    fun notifyStart()

    fun resetVideoPositions()

    fun adjustTimestamp(nextTimestampUs: Long): Long

    var currentState: PlaybackState

    fun notifySizeChanged()

    fun shouldSkipFrame(timestampUs: Long): Boolean

    /**
     * Can block the caller. It returns the time spent waiting for audio, or 0 if no wait happened.
     */
    fun waitForSync(
        window: Int,
        positionInWindowMs: Long
    ): Long

    fun countSkippedFrame()
}
