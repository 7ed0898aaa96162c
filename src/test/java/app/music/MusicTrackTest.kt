/*
 * Puts music tracks through the app's Koin graph: EditorApi turns a track into a timeline effect,
 * AudioLoopWriter repeats a clip into a WAV, MediaMetadataSource reduces it to a waveform, and
 * SoundWaveView draws such a waveform. Each track is a generated tone file whose MIME type is
 * registered with the shadow metadata retriever, and Koin is stopped after each test so the next
 * test's Application can start it again.
 */
package app.music

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.widget.FrameLayout
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.core.net.toFile
import app.editor.AudioLoopWriter
import app.editor2.EditorApi
import app.media2.AudioSamples
import app.media2.MediaMetadataSource
import com.fenriro.android.sdk.ve.timeline.music.widget.SoundWaveView
import com.fenriro.sdk.core.data.TrackData
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.mp.KoinPlatform
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import testclips.makeTestTone
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

/** A music track put on the editor's timeline through the app's Koin (EditorApi, music data, looper). */
@RunWith(RobolectricTestRunner::class)
class MusicTrackTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the Koin that the current test's Application started.
     */
    private val koin get() = KoinPlatform.getKoin()

    @After
    fun tearDown() = stopKoin()

    /**
     * A 1.0 s tone written as m4a and named by its pitch, so tones of different pitch get separate
     * files; the MIME type is registered for the retriever shadow to report.
     */
    private fun song(hz: Int = 440): Uri = Uri.fromFile(makeTestTone(context, File(context.cacheDir, "song$hz.m4a"), 1.0, hz)).also {
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(context, it), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/mp4"
        )
    }

    @Test
    fun theEditorPlacesATrackCutToItsPlace() {
        val track = TrackData(UUID.randomUUID(), "Song", song(), null)

        // Of the numbers passed in, only the track's start (300 ms) and duration (800 ms) are
        // checked.
        val effect = koin.get<EditorApi>().createTrackMediaSource(track, 300, 100, 800, 0)

        assertEquals(track.localUri, effect.playUri)
        assertEquals(800L, effect.effectDurationMs)
        assertEquals(300L, effect.startOnTimelineMs)
    }

    @Test
    fun aTrackIsLoopedIntoAWavFile() {
        val looper = koin.get<AudioLoopWriter>()
        val source = song().toFile()
        val dest = File(context.cacheDir, "looped.wav")

        // A factor of 1.0 needs no looping, so the source file itself comes back.
        assertEquals(source, looper.loopAudio(source, dest, 1.0))
        assertEquals(dest, looper.loopAudio(source, dest, 2.5))

        // 2.5 passes of 1 s of 44100 Hz mono 16-bit (the clip's own format) behind a WAV header
        val bytes = dest.readBytes()
        // 44 + 44100 × 2 × 2.5 = 220544 bytes; one pass is 88200 bytes, and the check below
        // compares the first pass with the second.
        assertEquals(44 + 44100 * 2 * 5 / 2, bytes.size)
        assertTrue(bytes.copyOfRange(44, 44 + 88200).contentEquals(bytes.copyOfRange(44 + 88200, 44 + 2 * 88200)))
    }

    @Test
    fun theWaveformOfATrackIsItsReducedAudio() {
        val source = koin.get<MediaMetadataSource>()
        // below the 200 Hz the reduced rate keeps
        val uri = song(100)

        val waveform = runBlocking { source.getMetadata(uri, true) }!!

        // The 1.0 s tone reads back as 1000 ms, and at 400 samples a second that makes 400
        // samples.
        assertEquals(1000L, source.getDuration(uri))
        // 400 mono samples a second
        assertEquals(400, waveform.samples.size)
        // Samples 100 to 299 cover 0.25 s to 0.75 s, where the tone must still show peaks above
        // 1000.
        assertTrue(waveform.samples.sliceArray(100 until 300).any { it > 1000 })
    }

    @Test
    fun aShortTrackGetsABlockPerSampleAlsoAfterItsWaveIsReattached() {
        val root = FrameLayout(Robolectric.buildActivity(Activity::class.java).setup().get())
        (root.context as Activity).setContentView(root)
        val wave = SoundWaveView(root.context)
        root.addView(wave, 1000, 100)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        // The view is attached and laid out, then removed and added again, so the drawing below
        // runs after a reattach.
        root.removeView(wave)
        root.addView(wave, 1000, 100)
        // 20 samples, far fewer than the blocks the width holds
        wave.setWaveData(AudioSamples(400, 1, ShortArray(20) { 1000 }), 50, 50, 0)

        // Counts drawRect calls, one per waveform block, on a canvas that draws nothing.
        var blocks = 0
        val canvas = object : Canvas() {
            override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) { blocks++ }
        }
        // Draws until a pass yields blocks, up to 50 tries, letting the main looper and background
        // work run in between; once blocks appear no further draw runs, so the count comes from a
        // single pass.
        repeat(50) {
            if (blocks == 0) {
                Thread.sleep(20)
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                wave.draw(canvas)
            }
        }

        // 20 samples give exactly 20 blocks, not one for every block slot the 1000 px width
        // offers.
        assertEquals(20, blocks)
    }
}
