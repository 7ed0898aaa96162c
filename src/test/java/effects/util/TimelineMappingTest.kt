/*
 * Checks two time mappings. DurationHelper turns a position on the joined timeline of trimmed
 * clips into a clip index and offset, and back again. A list of SpeedTimedEffect converts between
 * timeline and source positions in both directions.
 */
package effects.util

import android.net.Uri
import app.media2.ViewMode
import com.fenriro.sdk.core.effects.TimedEffectInfo
import com.fenriro.sdk.ve.data.VideoDrawParams
import com.fenriro.sdk.ve.data.VideoScaleType
import com.fenriro.sdk.ve.domain.TimeBundle
import com.fenriro.sdk.ve.domain.VideoRecordRange
import effect.timed.SpeedTimedEffect
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class TimelineMappingTest {

    /**
     * Each clip plays at speed 1, so only the span from playFromMs to playToMs adds to the
     * timeline.
     */
    private fun clip(name: String, durationMs: Long, fromMs: Long, toMs: Long) = VideoRecordRange(
        durationMs = durationMs,
        speed = 1f,
        sourceUri = Uri.parse("file:///clips/$name.mp4"),
        playFromMs = fromMs,
        playToMs = toMs,
        drawParams = VideoDrawParams(VideoScaleType.CenterCrop),
        type = ViewMode.GALLERY,
        pipApplied = false
    )

    @Test
    fun timelinePositionLandsOnTheTrimmedClips() {
        // Trimmed to 1000..3000, this clip gives the timeline 2000 ms. Offsets count from the
        // trimmed start, so 500 maps to offset 500, not 1500. Position 2500 falls 500 ms into the
        // second clip.
        val first = clip("a", 5000, 1000, 3000)
        val second = clip("b", 4000, 0, 4000)
        val helper = DurationHelper().apply { setRanges(listOf(first, second)) }

        assertEquals(6000L, helper.totalDurationMs())
        assertEquals(TimeBundle(0, 500), helper.getTimeBundle(500))
        assertEquals(TimeBundle(1, 500), helper.getTimeBundle(2500))
        assertEquals(2500, helper.getTotalPosition(1, 500))

        // Trimming the first clip further shortens the timeline before the second clip.
        first.setPlayFromMs(2000)
        helper.setRanges(listOf(first, second))
        // After trimming to 2000..3000, the first clip gives 1000 ms, so the total is 1000 + 4000
        // = 5000. Position 2500 now lies 1500 ms into the second clip.
        assertEquals(5000L, helper.totalDurationMs())
        assertEquals(TimeBundle(1, 1500), helper.getTimeBundle(2500))
    }

    @Test
    fun speedEffectMapsTimelineAndSourceBothWays() {
        // A minimal effect info with one random UUID fixed for the instance, type 0 and progress
        // 2f, the value the variable name calls double speed.
        val doubleSpeed = object : TimedEffectInfo {
            private val id = UUID.randomUUID()
            override fun getUuid(): UUID = id
            override fun getType(): Int = 0
            override fun getProgress(): Float = 2f
        }
        val effects = listOf(
            SpeedTimedEffect(doubleSpeed, TimeBundle(0, 1000), 1000, TimeBundle(0, 2000), 2000),
            // An effect without an end is skipped.
            SpeedTimedEffect(doubleSpeed)
        )

        // 1000 ms before the effect, 1000 timeline ms of it take 500 source ms, then 1000 more.
        assertEquals(2500L, effects.getSourcePositionMs(3000))
        // The inverse mapping takes 2500 source ms back to 3000 timeline ms.
        assertEquals(3000L, effects.getTimelineDurationMs(2500))
        // A position before the effect starts maps one to one.
        assertEquals(800L, effects.getSourcePositionMs(800))
    }
}
