package com.fenriro.sdk.ve.flow

import android.graphics.Bitmap
import android.net.Uri
import app.effects.render.FrameDecoderProvider
import app.export4.CoverSaver
import app.media.gallery.CacheFileProvider
import app.media.gallery.DraftManager
import app.render.MediaRenderer
import app.render.MediaRendererImpl
import org.junit.Assert.assertEquals
import android.view.View
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import app.media2.ViewMode
import app.pip.PictureInPictureSourceParams
import app.transitions.VideoTrimmerFragment
import app.transitions.VideoTrimmerTest
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.VideoRecordRange
import org.robolectric.Robolectric
import app.R
import android.os.Looper
import app.draft.SessionManager
import app.draft.SessionRestoreState
import org.robolectric.Shadows.shadowOf
import analytics.Analytics
import app.analytics.VideoEditorEvent
import app.editor.EditorScreen
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.koin.core.qualifier.named
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.definition.Kind
import org.koin.core.parameter.parametersOf
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import video.effect.EffectRegistry
import java.io.File

/** The restore state that [SessionManager.loadLastSession] posts once it has read the session, or null after about 2 s. */
internal fun awaitRestore(sessions: SessionManager): SessionRestoreState? {
    var restored: SessionRestoreState? = null
    repeat(100) {
        if (restored == null) {
            shadowOf(Looper.getMainLooper()).idle()
            restored = sessions.getSessionLiveData().value?.peekContent() ?: run { Thread.sleep(20); null }
        }
    }
    return restored
}

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val koin get() = KoinPlatform.getKoin()

    @Test
    fun theStartedAppServesTheScreensFromKoin() {
        assertTrue(app is VideoEditorApplication)
        // licence stand-in refuses Face AR, so the one MediaRenderer binding falls back
        assertTrue(koin.get<MediaRenderer>() is MediaRendererImpl)
        // the session file and the cover go to the session folder of the current draft
        val sessionDir = koin.get<DraftManager>().sessionDirectories().sessionDir
        assertTrue(sessionDir.startsWith(app.filesDir))
        assertEquals(File(sessionDir, "session.txt"), koin.get<CacheFileProvider>().file)
        val cover = koin.get<CoverSaver>().saveCover(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        assertEquals(File(sessionDir, "cover_picture_bitmap.png"), File(cover!!.path!!))
    }

    @OptIn(KoinInternalApi::class)
    @Test
    fun everyBindingOfTheStartedModulesResolvesButTheKnownGaps() {
        val definitions = koin.instanceRegistry.instances.values.map { it.beanDefinition }.distinct()
        assertTrue(definitions.size > 50)
        // a definition may take a flag, the Android source it works for or the camera's PiP video
        val failures = definitions.filter { it.kind != Kind.Scoped }.mapNotNull { def ->
            listOf(false, app, PictureInPictureSourceParams.EMPTY).map { p -> runCatching { koin.get<Any>(def.primaryType, def.qualifier) { parametersOf(p) } } }
                .takeIf { tries -> tries.all { it.isFailure } }
                ?.let { tries -> def.primaryType.qualifiedName to generateSequence(tries.last().exceptionOrNull()) { it.cause }.last().message.orEmpty() }
        }.toMap()
        // the preview player, the editor's effect lists (the trimmer's and editor's view models too) and the export task (and
        // the export controller on it, and the entry activity's view model) read the licence when built, and the stand-in
        // licence is unknown; so do the music editor's equalizer presets (its action list and equalizer list, and its view model)
        // and the renderer's face-AR flag (licenseSupportsFaceAR)
        val licensed = setOf("kotlin.Boolean", "video2.VideoPlayer", "app.editor.EditorEffects", "app.transitions.VideoTrimmerViewModel", "editor.EditorViewModel",
            "app.export.ExportTask2", "app.export.ExportDataProvider", "app.export3.ExportController", "app.export.draft.VideoCreationViewModel",
            "app.music.editor2.MusicEditorActionProvider", "app.music.editor2.EffectItemsController", "app.music.editor.MusicEditorViewModel")
        assertEquals(failures.toString(), licensed, failures.keys)
        assertTrue(failures.values.all { it.contains("License is unknown") })
    }

    @Test
    fun theEntryActivityStartsFromItsLaunchIntentAndStopsAtTheLicenceGate() {
        val intent = VideoCreationActivity.createCameraIntent(app, null, null, null)
        val activity = Robolectric.buildActivity(VideoCreationActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // the refusing licence leaves no licence manager, so the activity closes before any screen
        assertTrue(activity.isFinishing)
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.revokedLicenseParentView).visibility)
    }

    @Test
    fun theTrimmerScreenGetsItsViewModelFromTheAppsKoinAndStopsAtTheLicence() {
        val host = Robolectric.buildActivity(VideoTrimmerTest.Host::class.java).setup().get()
        val clip = VideoRecordRange(
            durationMs = 3000, speed = 1f, sourceUri = Uri.fromFile(File(app.filesDir, "clip.mp4")),
            type = ViewMode.GALLERY, pipApplied = false
        )
        val error = assertThrows(Exception::class.java) {
            host.supportFragmentManager.beginTransaction()
                .add(R.id.videoCreationFragmentContainer, VideoTrimmerFragment.newInstance(VideoRangeList(listOf(clip)), null, false))
                .commitNow()
        }
        assertTrue(generateSequence<Throwable>(error) { it.cause }.any { "License is unknown" in it.message.orEmpty() })
        assertEquals(null, host.done)
    }

    @Test
    fun analyticsStartsWithTheAppAndItsReportsStopAtTheLicence() {
        // the reporter is installed on the IO dispatcher when Koin starts
        runBlocking { koin.get<Job>(named("analyticsInitializer")).join() }
        val error = assertThrows(Exception::class.java) {
            Analytics.sendEvent(VideoEditorEvent.VideoEditorOpened(EditorScreen.CAMERA))
        }
        assertTrue(generateSequence<Throwable>(error) { it.cause }.any { "License is unknown" in it.message.orEmpty() })
    }

    @Test
    fun theLastSessionIsRestoredWithTheEntryPointItKept() {
        val sessions = koin.get<SessionManager>()
        sessions.setDraftsEntryPoint()
        sessions.loadLastSession(forceRestore = true)
        val restored = awaitRestore(sessions)
        assertEquals(EditorScreen.DRAFTS, restored!!.entryPoint)
        assertTrue(restored!!.forceRestore && restored!!.session.isEmpty())
    }

    @Test
    fun gifStickersGetTheirFramesFromTheStartupDecoder() {
        val gif = File(app.cacheDir, "two.gif")
        gif.writeBytes(gifBytes(width = 3, height = 2, delaysCs = listOf(10, 25)))
        assertTrue(EffectRegistry.gifDecoderProvider === koin.get<FrameDecoderProvider>())
        val decoder = EffectRegistry.gifDecoderProvider.createDecoder(Uri.fromFile(gif))
        assertEquals(3, decoder.size.width)
        assertEquals(2, decoder.size.height)
        assertEquals(listOf(0L, 100L), decoder.getFrameTimestamps())
        decoder.release()
    }

    /** A GIF with a 2-colour global table and one 1x1 frame per delay (hundredths of a second). */
    private fun gifBytes(width: Int, height: Int, delaysCs: List<Int>): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        fun le(v: Int) { out.write(v and 0xFF); out.write(v shr 8) }
        out.write("GIF89a".toByteArray())
        le(width); le(height); out.write(0x80); out.write(0); out.write(0)
        out.write(byteArrayOf(0, 0, 0, -1, -1, -1))
        for (delay in delaysCs) {
            out.write(byteArrayOf(0x21, 0xF9.toByte(), 4, 0)); le(delay); out.write(0); out.write(0)
            out.write(0x2C); le(0); le(0); le(1); le(1); out.write(0)
            out.write(2); out.write(byteArrayOf(2, 0x4C, 0x01)); out.write(0)
        }
        out.write(0x3B)
        return out.toByteArray()
    }
}
