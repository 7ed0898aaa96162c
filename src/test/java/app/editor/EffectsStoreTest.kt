/*
 * Each test gets the EffectsStore from the Koin context the app started, and tearDown stops Koin
 * afterwards. The first test adds two colour filters, counts the visual-stack size each listener
 * call reports, and undoes until nothing is left. The second test sets a music effect and an
 * export audio source as timeline items, adds a speed effect, and checks that both items remain.
 */
package app.editor

import android.net.Uri
import android.os.ParcelUuid
import app.export.ExportAudioSource
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.core.effects.RenderableEffect
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import effect.timed.SpeedTimedEffect
import effect.timed.VisualTimedEffect
import java.util.UUID
import video.effect.speed.RapidSpeedEffect
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import transition.EmptyEffect

/** The editor's timed effects (Koin's EffectsStore): colour filters replace each other and undo takes them off. */
@RunWith(RobolectricTestRunner::class)
class EffectsStoreTest {

    /**
     * Each call builds a new effect that delegates to EmptyEffect except for type 0. That makes
     * warm and cold two distinct instances of the same type.
     */
    private fun colourFilter() = VisualTimedEffect(object : RenderableEffect by EmptyEffect() {
        override fun getType() = 0
    })

    @After
    fun tearDown() = stopKoin()

    @Test
    fun newColourFilterReplacesTheLastOneAndUndoTakesItOff() {
        val store = GlobalContext.get().get<EffectsStore>()
        val published = mutableListOf<Int>()
        // Records the visual-stack size each time the store publishes its effects.
        store.addEffectsListener { published += it.visualStack.size }
        val warm = colourFilter()
        val cold = colourFilter()

        store.addEffect(warm)
        store.addEffect(cold)

        // Adding cold replaced warm, so the stack holds only cold.
        assertEquals(listOf(cold), store.effects.visualStack.toList())
        assertTrue(store.hasAnyEffect())
        assertTrue(store.undoLastEffect())
        assertFalse(store.hasAnyEffect())
        assertFalse(store.undoLastEffect())
        // One publish with 1 for warm, one with 1 after cold replaced it, and one with 0 after the
        // undo. The failed second undo publishes nothing.
        assertEquals(listOf(1, 1, 0), published)
    }

    @Test
    fun aSpeedEffectKeepsTheTimelineItemsThatAreNotMusic() {
        val store = GlobalContext.get().get<EffectsStore>()
        val song = Uri.parse("file:///song.m4a")
        // A music track item, timed at 1000 ms.
        val music = EditorMusicEffect(ParcelUuid(UUID.randomUUID()), song, 1000, 0, 0, 1f, 0, song, 1000, null,
            FadeEffect.EMPTY, "song", 1000, null, MusicEffectType.TRACK)
        val other = ExportAudioSource(ParcelUuid(UUID.randomUUID()), song, 0, 1000, 0, 1000, 1f, FadeEffect.EMPTY)
        store.setEffectItems(listOf(music, other))

        store.addEffect(SpeedTimedEffect(RapidSpeedEffect()))

        // Both items stay, in their original order, after the speed effect is added.
        assertEquals(listOf(music.uuid, other.uuid), store.getEffectItems().map { it.uuid })
    }
}
