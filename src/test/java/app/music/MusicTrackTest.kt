package app.music

import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.core.net.toFile
import app.editor.AudioLoopWriter
import app.editor2.EditorApi
import app.media2.MediaMetadataSource
import com.fenriro.sdk.core.data.TrackData
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import testclips.makeTestTone
import java.io.File
import java.util.UUID

/** A music track put on the editor's timeline through the app's Koin (EditorApi, music data, looper). */
@RunWith(RobolectricTestRunner::class)
class MusicTrackTest {

    private val context = RuntimeEnvironment.getApplication()
    private val koin get() = KoinPlatform.getKoin()

    @After
    fun tearDown() = stopKoin()

    private fun song(hz: Int = 440): Uri = Uri.fromFile(makeTestTone(context, File(context.cacheDir, "song$hz.m4a"), 1.0, hz)).also {
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(context, it), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/mp4"
        )
    }

    @Test
    fun theEditorPlacesATrackCutToItsPlace() {
        val track = TrackData(UUID.randomUUID(), "Song", song(), null)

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

        assertEquals(source, looper.loopAudio(source, dest, 1.0))
        assertEquals(dest, looper.loopAudio(source, dest, 2.5))

        // 2.5 passes of 1 s of 44100 Hz mono 16-bit (the clip's own format) behind a WAV header
        val bytes = dest.readBytes()
        assertEquals(44 + 44100 * 2 * 5 / 2, bytes.size)
        assertTrue(bytes.copyOfRange(44, 44 + 88200).contentEquals(bytes.copyOfRange(44 + 88200, 44 + 2 * 88200)))
    }

    @Test
    fun theWaveformOfATrackIsItsReducedAudio() {
        val source = koin.get<MediaMetadataSource>()
        // below the 200 Hz the reduced rate keeps
        val uri = song(100)

        val waveform = runBlocking { source.getMetadata(uri, true) }!!

        assertEquals(1000L, source.getDuration(uri))
        // 400 mono samples a second
        assertEquals(400, waveform.samples.size)
        assertTrue(waveform.samples.sliceArray(100 until 300).any { it > 1000 })
    }
}
