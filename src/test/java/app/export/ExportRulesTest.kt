/*
 * Checks three things against the Koin context the application starts: export planning, an
 * exporter run that fails, and the bundle handed back to the host. plan returns a list, and
 * single() insists it holds exactly one export. A failing run is repeated to show the exporter
 * becomes idle again after each failure. ExportBundleProvider.start returns a deferred result,
 * which is awaited inside runBlocking.
 */
package app.export

import android.os.Bundle
import android.util.Size
import app.export2.ExportBundleProvider
import app.export4.VideoInfo
import app.export3.ExportPlanner
import app.export3.ExportProgressListener
import app.render.Resolutions
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.effects.Effects
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExportRulesTest {

    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the global Koin instance current at that moment.
     */
    private val koin get() = KoinPlatform.getKoin()
    private val ranges = VideoRangeList(emptyList())

    @Test
    fun thePlanIsOneDatedExportOfTheTimelineIntoTheExportFolder() {
        // The last argument to plan is 1.5, yet the assertion below expects a volumeVideo of 1.
        val plan = koin.get<ExportPlanner>().plan(Effects(), ranges, emptyList(), 1.5f).single()
        assertEquals(File(ctx.getExternalFilesDir(""), "export"), plan.destDir)
        assertTrue(plan.fileName.startsWith("export_"))
        assertEquals(ranges, plan.videoRangeList)
        assertEquals(1f, plan.volumeVideo)
        // the size comes later, from the device class and the aspect asked for
        assertEquals(Resolutions.OriginalResolution, plan.resolution)
    }

    @Test
    fun aFailedRunLeavesTheExporterFreeForTheRetry() {
        // The plan leaves the resolution as the original, so a concrete 64x64 size is given with
        // copy before running.
        val params = koin.get<ExportPlanner>().plan(Effects(), ranges, emptyList(), 1f).single().copy(size = Size(64, 64))
        val exporter = VideoExporter()
        val progress = object : ExportProgressListener {
            override fun onProgress(progress: Int) = Unit
        }
        // no clip to take a frame rate from: the run fails before the encoder is made
        repeat(2) {
            assertThrows(NoSuchElementException::class.java) {
                exporter.runExport(ctx, progress, koin.get(), koin.get(), File(ctx.cacheDir, "out.mp4").path, params, null, false)
            }
            exporter.awaitIdle()
        }
    }

    @Test
    fun theBundleHandsBackTheHostInputWithTheExportFacts() = runBlocking {
        val input = Bundle().apply { putString("draft", "d1") }
        val clip = VideoInfo.VideoInfoRange("clip", "gallery", 3000, 500, 2500)
        // One VideoInfo holding two copies of the same clip; the analytics below report a
        // video_count of 1.
        val info = VideoInfo(900, 2000, Size(720, 1280), 9.0 / 16, Effects(), emptyList(), listOf(clip, clip))

        val bundle = ExportBundleProvider(koin.get(), koin.get()).start(input, listOf(info)).await()

        assertEquals("d1", bundle.getBundle("export_input")!!.getString("draft"))
        val output = bundle.getBundle("export_output")!!
        val analytics = JSONObject(output.getString("analytics")!!)
        assertEquals(1, analytics.getInt("video_count"))
        // The size 720x1280 appears as a "WxH" string.
        assertEquals("720x1280", analytics.getJSONArray("video_resolutions").getString(0))
        assertEquals("[]", output.getString("pixelate"))
        // With no music in the VideoInfo, the audio array is empty and pixelate is the empty JSON
        // list.
        assertEquals(0, output.getParcelableArray("audio")!!.size)
    }
}
