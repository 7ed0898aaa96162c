package app.timeline2

import android.os.SystemClock

/**
 * The AV player's clock, in microseconds on the uptime base that Handler message times use
 * (PlaybackController schedules frames at `clockUs.usToMs()` with sendMessageAtTime).
 */
object Clock {
    fun now(): Long = SystemClock.uptimeMillis() * 1000L
}
