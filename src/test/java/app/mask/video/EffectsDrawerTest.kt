/*
 * Checks EffectsDrawer's layer handling with fake effects whose renderers note each draw time. The
 * tests cover which timed effects are drawn at a moment and with what elapsed time, and when
 * updateLayers releases renderers. They also check that an effect whose renderer cannot be created
 * is reported through the error listener instead of drawn.
 */
package app.mask.video

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.RenderParamsProvider
import com.fenriro.sdk.core.effects.RenderableEffect
import com.fenriro.sdk.ve.domain.TimeBundle
import effect.timed.VisualTimedEffect
import gl.GlUtils
import gl.GlViewport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.FloatBuffer
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class EffectsDrawerTest {

    /** An effect of the given kind whose renderer notes the time it is drawn at. */
    private class Noted(private val kind: Int, private val failing: Boolean = false) : RenderableEffect {
        val drawnAt = mutableListOf<Float>()
        var released = false
        private val id = UUID.randomUUID()
        override fun getUuid(): UUID = id
        override fun getType() = kind
        override fun getCacheKey() = id.toString()
        override fun getRenderParamsProvider() = RenderParamsProvider { null }
        override fun createEffectRenderer(size: Size): EffectRenderer {
            // require throws IllegalArgumentException here, which the second test expects the
            // drawer to report through its error listener.
            require(!failing) { "no renderer" }
            return object : EffectRenderer {
                override fun render(texture: Int, rotation: Int, params: FloatBuffer?, time: Float, delta: Float) {
                    drawnAt += time
                }

                override fun release() {
                    released = true
                }
            }
        }
    }

    /**
     * Start and end are given both as a TimeBundle and as plain milliseconds.
     */
    private fun timed(effect: Noted, fromMs: Int, toMs: Int) =
        VisualTimedEffect(effect, TimeBundle(0, fromMs), fromMs, TimeBundle(0, toMs), toMs)

    /**
     * Only the time varies; every other argument is the same for all draws.
     */
    private fun EffectsDrawer.drawAt(ms: Int) = drawWithTransform(
        1f, 7, TimeBundle(0, ms), GlViewport(64, 64), GlUtils.identityMatrix(), GlUtils.identityMatrix(), 0, false
    )

    @Test
    fun activeLayersAreDrawnWithTheTimeSinceTheirStart() {
        val lowerVisual = Noted(1)
        val upperVisual = Noted(1)
        val transition = Noted(8)
        val drawer = EffectsDrawer.createSimple(
            listOf(timed(lowerVisual, 0, 2000), timed(upperVisual, 200, 2000), timed(transition, 500, 1000)),
            64, 64
        )

        // At 750 ms all three effects are active. At 1500 ms the transition, which ends at 1000
        // ms, is not.
        drawer.drawAt(750)
        drawer.drawAt(1500)

        // only the topmost visual effect is drawn; the transition only inside its range
        assertEquals(emptyList<Float>(), lowerVisual.drawnAt)
        // Times are counted from each effect's start. upperVisual starts at 200 ms, so 750 gives
        // 0.55 s and 1500 gives 1.3 s; the transition starts at 500 ms, so 750 gives 0.25 s.
        assertEquals(listOf(0.55f, 1.3f), upperVisual.drawnAt)
        assertEquals(listOf(0.25f), transition.drawnAt)

        // effects no longer on the timeline lose their renderers
        drawer.updateLayers(listOf(timed(transition, 500, 1000)))
        // lowerVisual is released too although it never drew, so its renderer was created all the
        // same.
        assertTrue(upperVisual.released && lowerVisual.released && !transition.released)
        drawer.release()
    }

    @Test
    fun effectWithoutRendererIsReportedAndSkipped() {
        val broken = Noted(1, failing = true)
        val reported = mutableListOf<UUID>()
        val drawer = EffectsDrawer.createSimple(emptyList(), 64, 64)
        drawer.setErrorListener { reported += it }

        drawer.updateLayers(listOf(timed(broken, 0, 1000)))
        drawer.drawAt(10)

        // The broken effect is reported once by uuid and never drawn.
        assertEquals(listOf(broken.uuid), reported)
        assertEquals(emptyList<Float>(), broken.drawnAt)
    }
}
