package app.export

import android.util.Size
import app.export3.ExportPlanner
import app.export3.ExportProgressListener
import app.render.Resolutions
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.effects.Effects
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExportRulesTest {

    private val ctx = RuntimeEnvironment.getApplication()
    private val koin get() = KoinPlatform.getKoin()
    private val ranges = VideoRangeList(emptyList())

    @Test
    fun thePlanIsOneDatedExportOfTheTimelineIntoTheExportFolder() {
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
}
