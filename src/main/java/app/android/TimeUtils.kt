package app.android

import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Unit conversions for media timestamps. Names say the units: ms (milli), us/micros (micro),
 * ns/nanos (nano). Conversions to a coarser unit truncate, e.g. 1999 us gives 1 ms.
 */
object TimeUtils {

    private const val NANOS_PER_SECOND = 1_000_000_000L
    private const val MICROS_PER_SECOND = 1_000_000L

    @JvmStatic
    fun msToUs(ms: Long): Long = TimeUnit.MILLISECONDS.toMicros(ms)

    @JvmStatic
    fun msToNs(ms: Long): Long = TimeUnit.MILLISECONDS.toNanos(ms)

    @JvmStatic
    fun msToSeconds(ms: Long): Double = ms / 1000.0

    @JvmStatic
    fun usToMs(us: Long): Long = TimeUnit.MICROSECONDS.toMillis(us)

    @JvmStatic
    fun usToNs(us: Long): Long = TimeUnit.MICROSECONDS.toNanos(us)

    @JvmStatic
    fun nsToUs(ns: Long): Long = TimeUnit.NANOSECONDS.toMicros(ns)

    /** Whole milliseconds as an Int, the unit of a [com.fenriro.sdk.ve.domain.TimeBundle] time. */
    @JvmStatic
    fun nanosToMillis(ns: Long): Int = TimeUnit.NANOSECONDS.toMillis(ns).toInt()

    @JvmStatic
    fun nanosToSeconds(ns: Long): Double = ns.toDouble() / NANOS_PER_SECOND

    @JvmStatic
    fun nanosToWholeSeconds(ns: Long): Int = (ns / NANOS_PER_SECOND).toInt()

    @JvmStatic
    fun secondsToNanos(seconds: Long): Long = seconds * NANOS_PER_SECOND

    @JvmStatic
    fun secondsToNanos(seconds: Double): Long = (seconds * NANOS_PER_SECOND).toLong()

    @JvmStatic
    fun secondsToMicros(seconds: Double): Long = (seconds * MICROS_PER_SECOND).toLong()

    /** Milliseconds as a plain number for logs, e.g. "1250". */
    @JvmStatic
    fun formatMs(ms: Long): String = ms.toString()

    /** Nanoseconds as milliseconds with two decimals, e.g. 1,234,567 ns gives "1.23". */
    @JvmStatic
    fun nsToMsString(ns: Long): String = String.format(Locale.US, "%.2f", ns / 1_000_000.0)

    /**
     * A duration as "m:ss", or "h:mm:ss" from one hour on; seconds are truncated, so 65,900 ms
     * gives "1:05".
     */
    @JvmStatic
    fun formatDuration(ms: Long): String {
        val totalSeconds = TimeUnit.MILLISECONDS.toSeconds(ms)
        val hours = totalSeconds / 3600
        val minutes = totalSeconds / 60 % 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%d:%02d", minutes, seconds)
        }
    }

    /** A position in a clip as [formatDuration] plus milliseconds: 65,900 ms gives "1:05.900". */
    @JvmStatic
    fun formatTime(ms: Long): String =
        String.format(Locale.US, "%s.%03d", formatDuration(ms), ms % 1000)
}

fun Long.msToUs(): Long = TimeUtils.msToUs(this)

fun Long.usToMs(): Long = TimeUtils.usToMs(this)

/** Milliseconds to microseconds: 2500 gives 2,500,000. */
fun Long.toMicros(): Long = TimeUtils.msToUs(this)

/** Seconds to microseconds: 1.5 gives 1,500,000. */
fun Double.toMicros(): Long = TimeUtils.secondsToMicros(this)

fun Long.toTime(): String = TimeUtils.formatDuration(this)

fun Long.toTimeString(): String = TimeUtils.formatTime(this)

fun Int.toTimeString(): String = TimeUtils.formatTime(toLong())
