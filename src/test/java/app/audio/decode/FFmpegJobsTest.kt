/*
 * Runs the linked FFmpeg binary on real files in the app's cache directory. One test equalizes a
 * WAV file the test writes itself. Others make a GIF from a generated clip and check the overwrite
 * rule, and check that a failed GIF run deletes its target. FFmpegExecutable.link must run before
 * FFmpegRunner is built, and the @Before method keeps that order for every test.
 */
package app.audio.decode

import app.media.WavHeaderReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class FFmpegJobsTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var runner: FFmpegRunner

    @Before
    fun linkFFmpeg() {
        FFmpegExecutable.link(context)
        runner = FFmpegRunner(context)
    }

    /** One second of a 440 Hz tone, 16-bit mono PCM at 8 kHz. */
    private fun writeWav(file: File): File {
        val rate = 8000
        // At 2 bytes per sample, 8000 samples take 16000 bytes. An amplitude of 8000 stays well
        // inside the 16-bit range.
        val data = ByteBuffer.allocate(2 * rate).order(ByteOrder.LITTLE_ENDIAN)
        repeat(rate) { data.putShort((8000 * sin(2 * Math.PI * 440 * it / rate)).toInt().toShort()) }
        // A 44-byte canonical header: the RIFF size is 36 + 16000 = 16036, then a 16-byte fmt
        // chunk of PCM (1), mono (1), 8000 Hz, 16000 bytes/s, block align 2, 16 bits, then the
        // data size 16000.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + 2 * rate).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(2 * rate)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(2 * rate)
        file.writeBytes(header.array() + data.array())
        return file
    }

    @Test
    fun equalizerFiltersAWavFile() {
        val src = writeWav(File(context.cacheDir, "voice.wav"))
        val dest = File(context.cacheDir, "voice_eq.wav")

        // FFmpeg's equalizer filter cuts 6 dB around 440 Hz with a width of Q 1. The test checks
        // only that the output header keeps 8000 Hz and 16 bits.
        assertTrue(EqualizerFilter(runner).applyFilter(src, dest, "equalizer=f=440:t=q:w=1:g=-6"))
        val header = WavHeaderReader.readWavHeader(dest.path)!!
        assertEquals(8000, header.sampleRate)
        assertEquals(16.toShort(), header.bitsPerSample)
    }

    @Test
    fun gifIsMadeFromAVideoRange() {
        val video = File(context.cacheDir, "clip.mp4")
        // lavfi's testsrc makes a 2 s, 64x48 video at 10 fps. waitFor blocks until FFmpeg ends,
        // and exit code 0 means the clip was written.
        assertEquals(0, runner.execute("-y", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10", "-t", "2", video.path).waitFor())
        val gif = File(context.cacheDir, "cover.gif")

        assertTrue(GifMaker(runner).makeGif(video.path, GifMaker.Params(gif, 0L..1000L, fps = 5, width = 32), overwrite = true))
        // Every GIF89a file starts with these six ASCII bytes.
        assertEquals("GIF89a", String(gif.readBytes().copyOf(6)))
        // Made again without overwrite (as a draft's preview is), the run ends: the existing file is refused
        assertFalse(GifMaker(runner).makeGif(video.path, GifMaker.Params(gif, 0L..1000L, fps = 5, width = 32)))
    }

    @Test
    fun failedGifRunLeavesNoFile() {
        // The target starts out holding "old", so the test shows that the failed run deletes an
        // existing file, not merely that it creates none.
        val gif = File(context.cacheDir, "broken.gif").apply { writeText("old") }

        assertFalse(GifMaker(runner).makeGif(File(context.cacheDir, "missing.mp4").path, GifMaker.Params(gif), overwrite = true))
        assertFalse(gif.exists())
    }
}
