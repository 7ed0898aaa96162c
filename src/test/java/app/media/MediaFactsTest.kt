/*
 * Checks several media helpers under Robolectric: TrackDataValidator against WAV files whose track
 * the ShadowMediaExtractor serves, CodecConfigStore keeping the codec profile in shared
 * preferences along with the global CodecProfile state it sets, and unzip unpacking effect
 * archives. The wav and zip helpers write real files into the application's cache folder, so each
 * check reads back only what it wrote.
 */
package app.media

import android.content.Context
import android.media.MediaFormat
import android.net.Uri
import app.export3.CodecConfigStore
import app.media.gallery.TrackDataValidator
import app.media.gallery.TrackValidationResult
import app.media3.ZipSlipException
import app.media3.unzip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class MediaFactsTest {

    private val context = RuntimeEnvironment.getApplication()

    /** A WAV file of [durationUs] whose fmt chunk names [audioFormat] (1 = PCM, 3 = float). */
    private fun wav(name: String, audioFormat: Short, durationUs: Long): Uri {
        val file = File(context.cacheDir, name)
        // A canonical 44-byte WAV header: 1 channel at 8000 Hz, 16000 bytes a second, 2-byte
        // blocks of 16 bits, a data size of 0 and no samples after it.
        file.writeBytes(
            ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(36).put("WAVE".toByteArray())
                .put("fmt ".toByteArray()).putInt(16).putShort(audioFormat).putShort(1).putInt(8000)
                .putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(0).array()
        )
        // The header carries no samples, so this KEY_DURATION, served by the shadow extractor for
        // the file's path, is all that tells the long and short cases below apart.
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 8000, 1)
        format.setLong(MediaFormat.KEY_DURATION, durationUs)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, ByteArray(16))
        return Uri.fromFile(file)
    }

    @Test
    fun trackValidatorChecksPlaceFormatAndDuration() {
        // The argument is the video flag, false here for audio, as TrackDataValidatorTest names
        // it.
        val validator = TrackDataValidator(MediaDurationReader(false))

        // The minimum is in milliseconds: 3_000_000 µs is 3000 ms, at least 2000, while 1_000_000
        // µs (1000 ms) falls short; format tag 3 fails on format despite its length.
        assertEquals(TrackValidationResult.ACCEPTABLE, validator.validate(wav("voice.wav", 1, 3_000_000), 2000))
        assertEquals(TrackValidationResult.MIN_DURATION, validator.validate(wav("short.wav", 1, 1_000_000), 2000))
        assertEquals(TrackValidationResult.UNSUPPORTED_FORMAT, validator.validate(wav("float.wav", 3, 3_000_000), 2000))
        // A network URL is rejected even with a minimum of 0 and with no file or registered track
        // behind it.
        assertEquals(TrackValidationResult.NETWORK_URL, validator.validate(Uri.parse("https://example.org/a.wav"), 0))
    }

    @Test
    fun codecProfileIsKeptInSettingsAndFallsBackOnce() {
        val prefs = context.getSharedPreferences("editor_settings", Context.MODE_PRIVATE)
        // A throwaway store writes AVC_PROFILES into the editor_settings preferences; a second
        // store built on the same preferences must read it back.
        CodecConfigStore(prefs, CodecProfile.HEVC).codecConfig = CodecProfile.AVC_PROFILES

        val store = CodecConfigStore(prefs, CodecProfile.HEVC)
        // Building the store copies the saved profile into the shared CodecProfile.currentCodec,
        // which the rest of the test reads and sets directly.
        assertEquals(CodecProfile.AVC_PROFILES, CodecProfile.currentCodec)
        assertTrue(store.isNotHevc)
        // advanceProfile reports whether it moved to a fallback: from AVC_PROFILES there is none
        // left, while from HEVC it moves once, to AVC_PROFILES.
        assertFalse(CodecProfile.advanceProfile())

        CodecProfile.currentCodec = CodecProfile.HEVC
        assertTrue(CodecProfile.advanceProfile())
        assertEquals(CodecProfile.AVC_PROFILES, CodecProfile.currentCodec)
        // The fallback list holds no H.265 codec.
        assertFalse(CodecProfile.AVC_PROFILES.codecs.contains(CodecProfile2.H265_MAIN))
    }

    /**
     * Each entry's content is its own name, so reading an extracted file shows which entry landed
     * there.
     */
    private fun zip(name: String, vararg entries: String): File =
        File(context.cacheDir, name).also { file ->
            ZipOutputStream(file.outputStream()).use { out ->
                entries.forEach {
                    out.putNextEntry(ZipEntry(it))
                    out.write(it.toByteArray())
                    out.closeEntry()
                }
            }
        }

    @Test
    fun effectArchiveIsUnzippedBesideItAndEscapesAreRefused() {
        // unzip unpacks beside the archive, into a folder named by the entries' top folder, and
        // returns that folder.
        val dir = unzip(zip("mask.zip", "mask/config.json", "mask/preview.png"))

        assertEquals(File(context.cacheDir, "mask").canonicalFile, dir.canonicalFile)
        assertEquals("mask/config.json", File(dir, "config.json").readText())
        // An entry that climbs out of the target with .. must make unzip throw ZipSlipException;
        // runCatching catches the throw so the test can check its type.
        assertTrue(runCatching { unzip(zip("evil.zip", "evil/../../outside.txt")) }.exceptionOrNull() is ZipSlipException)
    }

    @Test
    fun aDirectoryEntryAfterItsFilesKeepsThemAndMacMetadataIsLeftOut() {
        // The bare directory entry late/ comes after its file, so extracting it must not replace
        // the folder that already holds config.json; .DS_Store and everything under __MACOSX are
        // left out.
        val dir = unzip(zip("late.zip", "late/config.json", "late/", "late/.DS_Store", "__MACOSX/", "__MACOSX/late/._config.json"))

        assertEquals("late/config.json", File(dir, "config.json").readText())
        assertEquals(listOf("config.json"), dir.list()!!.toList())
        assertFalse(File(context.cacheDir, "__MACOSX").exists())
    }
}
