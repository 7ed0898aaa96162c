/*
 * Runs TrackDataValidator over URIs that each fail one check and over real WAV files whose audio
 * track is registered with ShadowMediaExtractor, so the validator's MediaDurationReader sees the
 * given format and duration. The cases cover every result: a network URL, a non-file path, an
 * unreadable format, a duration below the minimum in milliseconds, and an acceptable track.
 */
package app.media.gallery

import android.media.MediaFormat
import android.net.Uri
import app.media.MediaDurationReader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class TrackDataValidatorTest {

    private val dir = File(RuntimeEnvironment.getApplication().filesDir, "tracks").apply { mkdirs() }
    private val validator = TrackDataValidator(MediaDurationReader(video = false))

    /** A WAV file of [seconds] of silence in the given format tag (1 = PCM, 3 = float). */
    private fun wav(name: String, formatTag: Short, seconds: Int): Uri {
        val rate = 8000
        // Two bytes a mono 16-bit sample, so 2 s at 8000 Hz is 32000 bytes, and the RIFF size
        // below is 36 plus that.
        val data = ByteArray(rate * 2 * seconds)
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + data.size); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(formatTag); putShort(1)
            putInt(rate); putInt(rate * 2); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(data.size)
        }
        val file = File(dir, name).apply { writeBytes(header.array() + data) }
        // The device's extractor would read this track from the file.
        val format = MediaFormat.createAudioFormat("audio/raw", rate, 1).apply { setLong(MediaFormat.KEY_DURATION, seconds * 1_000_000L) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, data)
        return Uri.fromFile(file)
    }

    @Test
    fun onlyLocalPcmAudioOfTheMinimumLengthIsAccepted() {
        assertEquals(TrackValidationResult.NETWORK_URL, validator.validate(Uri.parse("https://example.test/a.wav"), 0))
        assertEquals(TrackValidationResult.WRONG_PATH, validator.validate(Uri.parse("content://media/external/audio/media/1"), 0))
        // notes.txt is never written and has no registered track, so it fails as an unsupported
        // format.
        assertEquals(TrackValidationResult.UNSUPPORTED_FORMAT, validator.validate(Uri.fromFile(File(dir, "notes.txt")), 0))

        val pcm = wav("pcm.wav", 1, seconds = 2)
        // The 2 s file lasts 2000 ms: a minimum of 2001 fails and a minimum of 2000 passes, so a
        // track exactly at the minimum is kept.
        assertEquals(TrackValidationResult.MIN_DURATION, validator.validate(pcm, 2001))
        assertEquals(TrackValidationResult.ACCEPTABLE, validator.validate(pcm, 2000))
        // Format tag 3 fails on format even though its 2 s exceed the 1000 ms minimum.
        assertEquals(TrackValidationResult.UNSUPPORTED_FORMAT, validator.validate(wav("float.wav", 3, seconds = 2), 1000))
    }
}
