package app.android

import org.junit.Assert.assertEquals
import org.junit.Test

class TimeUtilsTest {

    @Test
    fun mediaTimestampsConvertBetweenUnitsTruncatingToTheCoarserOne() {
        assertEquals(2_500_000L, 2_500L.msToUs())
        assertEquals(2_500_000L, 2_500L.toMicros())
        assertEquals(1_500_000L, 1.5.toMicros())
        assertEquals(1L, 1_999L.usToMs())
        assertEquals(1L, TimeUtils.toMillis(1_999))
        assertEquals(1_500_000_000L, TimeUtils.msToNs(1_500))
        assertEquals(1_234L, TimeUtils.nsToUs(1_234_567))
        assertEquals(2, TimeUtils.nanosToWholeSeconds(2_999_999_999))
        assertEquals(1_000_000_000L, TimeUtils.secondsToNanos(1.0))
        assertEquals(0.25, TimeUtils.toSeconds(250_000_000), 1e-9)
    }

    @Test
    fun frameTimesMapToTimeBundleMilliseconds() {
        // frame 3 at 30 fps
        assertEquals(100, TimeUtils.toFrameIndex(100_000_000))
        assertEquals(1_999, TimeUtils.nanosToMillis(1_999_999_999))
        assertEquals(0.5, TimeUtils.convertDuration(500), 1e-9)
    }

    @Test
    fun exportDurationsAndClipTimesFormatForReports() {
        assertEquals("1:05", TimeUtils.formatDuration(65_900))
        assertEquals("1:02:03", 3_723_000L.toTime())
        assertEquals("1:05.900", TimeUtils.formatTime(65_900))
        assertEquals("0:00.042", 42L.toTimeString())
        assertEquals("1.23", TimeUtils.nsToMsString(1_234_567))
    }
}
