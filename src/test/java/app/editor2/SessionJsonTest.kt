/*
 * Round-trips SessionJsonSerializer through a session.txt in the app's cache folder. Saved editor
 * effects, holding colour params, a float, stickers and timed effects mapped by
 * EffectParamsMapper, must read back equal. The timed effects must keep their class names and
 * timings. EffectParamsMapper must leave out type 0 effects, and setFenneNor must replace the
 * stored object effect that has the same UUID.
 */
package app.editor2

import android.net.Uri
import android.os.ParcelUuid
import app.editor.ColorParams
import com.fenriro.sdk.core.effects.TimedEffectInfo
import com.fenriro.sdk.core.effects.RenderableEffect
import com.fenriro.sdk.ve.domain.TimeBundle
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import effect.timed.SpeedTimedEffect
import effect.timed.VisualTimedEffect
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import transition.EmptyEffect
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SessionJsonTest {

    /**
     * Type 1. Its simple class name, GlowEffect, is what the restore is checked against.
     */
    class GlowEffect : RenderableEffect by EmptyEffect() {
        override fun getType() = 1
    }

    private val file = File(RuntimeEnvironment.getApplication().cacheDir, "session.txt")

    /**
     * Every sticker gets the same coordinates and timing, and its URI and title come from title.
     */
    private fun sticker(title: String, uuid: UUID = UUID.randomUUID()) = SerializableFenneNorParams.Sticker(
        ParcelUuid(uuid), FenneNorCoordinatesParams(0.1f, 0.2f, 0.5f, 0.5f, 1f, 30f),
        1000, 2000, 1, 42L, Uri.parse("file:///data/stickers/$title.gif"), title, false, ""
    )

    /**
     * A type 5 speed effect from 500 to 1500 on the timeline.
     */
    private fun slowMotion() = SpeedTimedEffect(object : TimedEffectInfo {
        private val id = UUID.randomUUID()
        override fun getUuid() = id
        override fun getType() = 5
        override fun getProgress() = 0f
    }, TimeBundle(0, 500), 500, TimeBundle(0, 1500), 1500)

    @Test
    fun sessionWithEffectsIsSavedAndRestored() {
        val effects = Effects()
        // The glow runs from 0 to 3000.
        effects.visualStack.push(VisualTimedEffect(GlowEffect(), TimeBundle(0, 0), 0, TimeBundle(0, 3000), 3000))
        effects.speedStack.push(slowMotion())
        val saved = SessionJsonSerializer.SerializedEditorEffects(
            ColorParams("lut_warm"), 0.4f, emptyList(), listOf(sticker("cat")),
            EffectParamsMapper.toTimedParamsFromEffects(effects)
        )

        // setData takes a lambda returning the data to write, and getData reads it back from the
        // same file.
        SessionJsonSerializer.setData(file) { saved }
        val restored = SessionJsonSerializer.getData(file)

        assertEquals(saved, restored)
        assertEquals("GlowEffect", restored.visualEffects[0].drawableClassName)
        // The speed effect is restored among the visual effects: it starts at 500 and lasts 1500 −
        // 500 = 1000 ms.
        assertEquals(listOf(0L to 3000L, 500L to 1000L), restored.visualEffects.map { it.startOnTimelineMs to it.effectDurationMs })
    }

    @Test
    fun effectsOfUnsavedTypesAreLeftOut() {
        val effects = Effects()
        effects.visualStack.push(VisualTimedEffect(EmptyEffect()))
        effects.visualStack.push(VisualTimedEffect(object : RenderableEffect by EmptyEffect() {
            override fun getType() = 0
        }))

        val params = EffectParamsMapper.toTimedParamsFromEffects(effects)

        // the default (type 0) effect is not saved; the empty transition (type 8) is
        assertEquals(listOf(8), params.map { it.type })
    }

    @Test
    fun objectEffectWithKnownUuidReplacesTheStoredOne() {
        val uuid = UUID.randomUUID()
        SessionJsonSerializer.setObjectEffects(file, listOf(sticker("dog", uuid), sticker("cat")))

        // fox shares dog's UUID, so it takes dog's place at index 0, and cat stays after it.
        SessionJsonSerializer.setFenneNor(file, sticker("fox", uuid))

        assertEquals(listOf("fox", "cat"), SessionJsonSerializer.getData(file).objectEffects.map { (it as SerializableFenneNorParams.Sticker).title })
    }
}
