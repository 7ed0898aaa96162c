package playback.sync

import android.util.Log
import app.android.TimeUtils
import app.media2.Rational
import app.timeline2.Clock
import app.timeline2.VideoTimeline
import effect.timed.SpeedTimedEffect
import effects.util.getTimelineDurationMs
import video2.PlaybackState
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max

internal class AudioVideoSync(
    private val listener: PlaybackListener,
    private val durationHelper: VideoTimeline
) : VideoSync, AudioSync {

    var positionInWindow = 0
    var windowIndex = 0

    @Volatile
    var playbackState = PlaybackState.IDLE
        set(value) {
            // The listener fires only on real changes; setting the same state again is ignored.
            if (field != value) {
                field = value
                listener.onPlaybackStateChanged(value)
            }
        }

    // syncLock
    private val lock = ReentrantLock()
    private val condition = lock.newCondition()

    @Volatile
    private var audioReady = false

    @Volatile
    private var interrupted = false
    private var skippedFrames = 0

    // Positions in ms; the speed positions take speedEffects into account
    @Volatile
    private var videoPosition = Int.MIN_VALUE.toLong()

    /**
     * Int.MIN_VALUE marks a position as not yet known. The resets restore it, and the wait logs
     * check for it.
     */
    @Volatile
    private var videoSpeedPosition = Int.MIN_VALUE.toLong()

    @Volatile
    private var audioSpeedPosition = Int.MIN_VALUE.toLong()

    var speedEffects: Iterable<SpeedTimedEffect> = emptyList()

    override var currentState: PlaybackState
        get() = playbackState
        set(value) {
            playbackState = value
        }

    // === VideoSync ===

    override fun notifySizeChanged() {
        listener.onSizeChanged(windowIndex, positionInWindow)
    }

    override fun resetVideoPositions() {
        lock.withLock {
            videoPosition = Int.MIN_VALUE.toLong()
            videoSpeedPosition = Int.MIN_VALUE.toLong()
        }
    }

    override fun shouldSkipFrame(timestampUs: Long): Boolean {
        // A frame more than 70 ms behind the clock is skipped only while skippedFrames is at most
        // 3.
        val drift = Clock.now() - timestampUs
        return TimeUtils.usToMs(drift) > 70L && skippedFrames <= 3
    }

    override fun adjustTimestamp(nextTimestampUs: Long): Long {
        // Each frame that goes through lowers the skip count, never below 0, so the skip budget
        // recovers.
        skippedFrames = max(skippedFrames - 1, 0)
        val drift = Clock.now() - nextTimestampUs
        // A late frame is restamped to the current clock instead of keeping its old timestamp.
        return if (TimeUtils.usToMs(drift) > 70L) Clock.now()
        else nextTimestampUs
    }

    override fun countSkippedFrame() {
        skippedFrames++
        Log.e(TAG, "Skip frame: $skippedFrames")
    }

    override fun waitForSync(window: Int, positionInWindowMs: Long): Long {
        this.windowIndex = window
        // The position is made relative to the window start and floored at 0. For example, a start
        // of 2_000_000 µs and a position of 2500 ms give 500.
        this.positionInWindow = max(
            positionInWindowMs - TimeUtils.usToMs(durationHelper[window].startUs),
            0L
        ).toInt()

        var waitedMs: Long = 0
        lock.withLock {
            videoPosition =
                durationHelper.toGlobalPosition(this.windowIndex, this.positionInWindow.toLong())
            videoSpeedPosition =
                speedEffects.getTimelineDurationMs(videoPosition)
            // Wakes threads in waitForAudio and awaitTimestamp, since the video position just
            // changed.
            condition.signalAll()

            // Wait for audio if it is too far behind
            if (playbackState == PlaybackState.PLAYING) {
                // While the audio position is still Int.MIN_VALUE, this delay is huge, so video
                // waits until audio reports.
                val delayMs = videoSpeedPosition - audioSpeedPosition
                if (delayMs > AUDIO_AHEAD_3X_THRESHOLD_MS) {
                    if (audioSpeedPosition != Int.MIN_VALUE.toLong()) {
                        Log.e(
                            TAG,
                            "VIDEO WAIT videoPos: $videoPosition videoSpeedPos: $videoSpeedPosition audioSpeedPos: $audioSpeedPosition delay: $delayMs"
                        )
                    }
                    waitedMs = Clock.now()
                    // The wait starts above 150 ms but lasts until the gap is within 10 ms. This
                    // keeps the threshold from being crossed again on the next frame.
                    while (videoSpeedPosition - audioSpeedPosition > SPEED_SYNC_MAX_DELAY_MS) {
                        condition.await()
                    }
                    waitedMs = Clock.now() - waitedMs
                }
            }

        }
        // This is 0 when no wait happened.
        return waitedMs
    }

    // === AudioSync ===

    override fun interrupt() {
        // The flag is set before the lock is taken, so awaitTimestamp sees it when signalAll wakes
        // it.
        interrupted = true
        lock.withLock {
            condition.signalAll()
        }
    }

    @Throws(InterruptedException::class)
    override fun waitForAudio(
        timestampSec: Rational,
        playbackController: (Boolean) -> Unit
    ) {
        // Wait for video if it is too far behind
        audioReady = false
        lock.withLock {
            audioSpeedPosition =
                (timestampSec * defaultTimestamp).toLong()
            condition.signalAll()
            if (!audioReady) {
                val delayMs = audioSpeedPosition - videoSpeedPosition
                if (delayMs > AUDIO_AHEAD_2X_THRESHOLD_MS) {
                    if (videoSpeedPosition != Int.MIN_VALUE.toLong()) {
                        Log.d(
                            TAG,
                            "AUDIO WAIT videoSpeedPos: $videoSpeedPosition audioSpeedPos: $audioSpeedPosition delay: $delayMs"
                        )
                    }
                    playbackController(false)
                    while (!audioReady && audioSpeedPosition - videoSpeedPosition > SPEED_SYNC_MAX_DELAY_MS) {
                        condition.await()
                    }
                    playbackController(true)
                }
            }
        }
    }

    override fun signalAudioReady() {
        audioReady = true
        lock.withLock { condition.signalAll() }
    }

    @Throws(InterruptedException::class)
    override fun awaitTimestamp(): Rational? {
        // interrupt() only affects a wait already in progress, because the flag is cleared here.
        interrupted = false
        // Skips the lock entirely once a video position is known.
        if (videoPosition < 0) lock.withLock {
            while (!interrupted && videoPosition < 0) condition.await()
        }
        return when {
            // Rational(-1) reports interruption. Otherwise ms become seconds; for example, 2500
            // becomes 2500/1000.
            interrupted -> Rational(-1L)
            else -> Rational(videoPosition, 1_000L)
        }
    }

    override fun notifyStart() {
        listener.onStart()
    }

    override fun resetAudioPosition() {
        lock.withLock {
            audioSpeedPosition = Int.MIN_VALUE.toLong()
        }
    }

    companion object {
        private const val TAG: String = "AVPlayerAudioToVideoSync"
        /**
         * Waits stop once the gap is within this value. The two thresholds below start them.
         */
        private const val SPEED_SYNC_MAX_DELAY_MS: Long = 10
        private const val AUDIO_AHEAD_3X_THRESHOLD_MS: Long = 150
        private const val AUDIO_AHEAD_2X_THRESHOLD_MS: Long = 150
    }
}
