/*
 * Checks that the trimmer's view models keep the aspect choice, transition names, entry point and
 * music effects in a session JSON file. session is a CacheFileProvider that always returns
 * sessionFile. That file is deleted when the test instance is created, so each test starts from a
 * fresh session. Values are written through the view models or through SessionJsonSerializer's
 * setters. They are read back by view models newly built on the same file. The @Before and @After
 * methods add and remove an AspectRatioProvider module around each test.
 */
package app.galdenor.session

import android.content.Context
import app.editor.EditorParams
import app.editor.EditorScreen
import app.editor2.EditorAspectSettingsProvider
import app.editor2.SessionJsonSerializer
import android.net.Uri
import android.os.ParcelUuid
import app.media.gallery.CacheFileProvider
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import java.util.UUID
import app.media2.AspectRatioProvider
import app.media2.DefaultAspectRatioProvider
import com.fenriro.sdk.veui.data.EditorAspectSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.context.unloadKoinModules
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The trimmer's aspect choice and transition names live in the session file. */
@RunWith(RobolectricTestRunner::class)
class TrimmerSessionTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Deleted as each test instance is created, since JUnit makes one instance per test method.
     */
    private val sessionFile = File(context.cacheDir, "trimmer-session.json").apply { delete() }
    private val session = object : CacheFileProvider {
        override val file: File get() = sessionFile
    }

    // The Application starts Koin; the default ratio the aspects fall back to is added here.
    private val aspects = module { single<AspectRatioProvider> { DefaultAspectRatioProvider() } }

    @Before
    fun koin() = loadKoinModules(aspects)

    @After
    fun stop() = unloadKoinModules(aspects)

    @Test
    fun aspectChosenInTheTrimmerIsReadBackFromTheSession() {
        val first = AspectSettingsViewModel(session, EditorAspectSettingsProvider())
        // A fresh session has no aspect: the provider's default, Original, is published.
        assertTrue(first.state.aspectSettingsFlow.value is EditorAspectSettings.Original)

        first.setAspectSettings(EditorAspectSettings._4_5)
        // The second list in EditorParams is what aspectNamesFlow later exposes.
        SessionJsonSerializer.setTrimmer(sessionFile, EditorParams(emptyList(), listOf("Transition1Drawable")))
        // With DRAFTS as the entry point, enabledFlow is true. The next test shows TRIMMER gives
        // false.
        SessionJsonSerializer.setEntryPoint(sessionFile, EditorScreen.DRAFTS.name)

        val reopened = AspectSettingsViewModel(session, EditorAspectSettingsProvider())
        // assertSame requires the very same _4_5 object, not just an equal one.
        assertSame(EditorAspectSettings._4_5, reopened.state.aspectSettingsFlow.value)
        assertEquals(listOf("Transition1Drawable"), reopened.state.aspectNamesFlow.value)
        assertTrue(reopened.state.enabledFlow.value)
    }

    @Test
    fun sessionOutsideDraftsIsNotEnabled() {
        SessionJsonSerializer.setEntryPoint(sessionFile, EditorScreen.TRIMMER.name)
        assertFalse(AspectSettingsViewModel(session, EditorAspectSettingsProvider()).state.enabledFlow.value)
    }

    @Test
    fun musicEffectsStayInTheSessionUntilReset() {
        val track = SerializableMusicEffectParams(
            ParcelUuid(UUID.randomUUID()), Uri.parse("file:///music/a.wav"), Uri.parse("file:///music/a.wav"), null,
            4000, 0, 1000, 0.8f, 0, "a", 9000, MusicEffectType.TRACK, 4000, Uri.parse("file:///music/a.wav"),
            fadeEffect = FadeEffect.EMPTY
        )
        val music = MusicEffectsViewModel(session)
        music.setMusicEffects(listOf(track))
        // A second view model built on the same file returns the list, so setMusicEffects writes
        // it to the session.
        assertEquals(listOf(track), MusicEffectsViewModel(session).getMusicEffects())

        // reset empties the stored effects and puts the default effects back into effectsFlow.
        music.reset()
        assertEquals(emptyList<SerializableMusicEffectParams>(), music.getMusicEffects())
        assertEquals(EffectsState.getDefaultEffects(), music.state.effectsFlow.value)
    }
}
