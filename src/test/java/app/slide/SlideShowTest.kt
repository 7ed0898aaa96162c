/*
 * Covers building slideshow parameters and videos. A picture slideshow fails on the licence and
 * leaves no output file. Documents that cannot be opened are dropped from the slides, and
 * MediaSaver returns null for a missing picture.
 */
package app.slide

import android.graphics.Bitmap
import android.net.Uri
import android.util.Size
import app.license.LicenseException
import app.media2.MediaSaver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SlideShowTest {

    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun slideshowOfPicturesStopsAtTheLicenceRefusal() {
        val out = File(ctx.cacheDir, "slides.mp4")
        // A 48x64 bitmap filled with one opaque colour, shown for 1000 ms.
        val picture = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
        val params = SlideShowTask.SlideShowParams.create(ctx, Size(48, 64), out, listOf(MediaItem.Picture(picture, 1000)))

        assertThrows(LicenseException::class.java) { runBlocking { SlideShowTask.makeVideo(params) } }
        // The refusal must come before the output file is created.
        assertFalse(out.exists())
    }

    @Test
    fun documentsThatCannotBeOpenedAreSkipped() {
        val missing = Uri.fromFile(File(ctx.cacheDir, "missing.png"))
        val kept = File(ctx.cacheDir, "kept.png").apply { writeBytes(byteArrayOf(1)) }
        val params = SlideShowTask.SlideShowParams.create(
            ctx, Size(48, 64), File(ctx.cacheDir, "out.mp4"),
            listOf(MediaItem.File(missing, 500), MediaItem.File(Uri.fromFile(kept), 700))
        )

        // Only the existing file yields a slide, so the 500 ms entry drops and 700 remains; each
        // slide's first part is closed while it is mapped to its duration.
        assertEquals(listOf(700L), params.slides!!.map { it.first.close(); it.second })
    }

    @Test
    fun aPictureThatIsGoneMakesNoClip() {
        val gone = Uri.fromFile(File(ctx.cacheDir, "gone.jpg"))
        // MediaSaver comes from the running Koin graph.
        val saver = KoinPlatform.getKoin().get<MediaSaver>()

        assertNull(runBlocking { saver.saveFromUri(gone) })
    }
}
