/*
 * Tests the export flow controller, the error mapping, the loading sheet and the result handler.
 * The Koin-built controller is only checked to fail at the licence. The tests otherwise use a
 * ForegroundExportFlowManager made in controller(), where ExportDataProvider and CacheFileProvider
 * are JDK dynamic proxies and the remaining collaborators do nothing. Results are read from the
 * exportResult LiveData, so the main looper is idled to deliver posted values. The sheet and
 * result-handler tests run in small activities that set the app theme first.
 */
package app.export3

import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.Size
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import app.audio.decode.FFmpegException
import app.editor.ImportExportAction
import app.export.ExportDataProvider
import app.export2.ExportResultHandler
import app.loading.LoadingScreenManager
import app.media.MediaFileNameHelper
import app.media.gallery.CacheFileProvider
import app.resources.EditorIds
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.export.data.ExportResult
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.effects.Effects
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatform
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.io.IOException
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExportFlowTest {

    private val ctx = RuntimeEnvironment.getApplication()
    private val exportDir = File(ctx.getExternalFilesDir(""), "export")
    /**
     * Names of the ExportDataProvider methods called, in call order.
     */
    private val providerCalls = mutableListOf<String>()

    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T

    private fun controller(): ExportController = ForegroundExportFlowManager(
        proxy<ExportDataProvider> { providerCalls += it; null },
        proxy<CacheFileProvider> { File(ctx.filesDir, "session.txt") },
        NoOpExportCallback(),
        Uri.fromFile(exportDir),
        MediaFileNameHelper(),
        false,
        NoOpVideoProcessor(),
        ExportErrorMapper(),
        SimpleExportBundleProvider(),
    )

    /**
     * No ranges or effects. The cover is 360x640, and the aspect is 9:16.
     */
    private fun params() = ExportTaskParams(
        videoRanges = VideoRangeList(emptyList()),
        effects = Effects(),
        musicEffects = emptyList(),
        videoVolume = 1f,
        coverFrameSize = Size(360, 640),
        aspect = AspectRatio(9.0 / 16),
    )

    @Test
    fun exportIsRefusedAtTheLicenceGate() {
        // the program's controller (Koin) builds the export task, which reads the licence and stops there
        val refusal = runCatching { KoinPlatform.getKoin().get<ExportController>() }.exceptionOrNull()
        // Follows the cause chain down to the root exception. If the Koin get succeeded, refusal
        // would be null, and last() on the empty sequence would throw.
        assertTrue(generateSequence(refusal) { it.cause }.last().message!!.startsWith("Video Editor License is unknown"))
        val controller = controller()
        val results = mutableListOf<ExportResult>()
        // Appends each value exportResult delivers, in order.
        controller.exportResult.observeForever { results += it }

        controller.startExport(params())
        val deadline = System.currentTimeMillis() + 5_000
        // Sleeps and idles the main looper until two results arrive, or until 5 s of wall-clock
        // time have passed.
        while (results.size < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }

        assertEquals(listOf(ExportResult.Inactive, ExportResult.Error(ExportError.INVALID_LICENSE)), results)
        // No provider method was called, so the licence refusal comes before any export data is
        // requested.
        assertEquals(emptyList<String>(), providerCalls)
        assertFalse(controller.isExporting)
        // The export folder is either missing or empty.
        assertFalse(exportDir.exists() && exportDir.list()!!.isNotEmpty())
    }

    @Test
    fun stopReportsTheReasonAndResetGoesBackToInactive() {
        val controller = controller()
        controller.stop(ExportStopReason.INTERRUPT)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ExportResult.Stopped(ExportStopReason.INTERRUPT), controller.exportResult.value)
        // Stopping calls cancelExport on the provider exactly once.
        assertEquals(listOf("cancelExport"), providerCalls)

        controller.start()
        // start() resets the result to Inactive at once, with no looper idle needed.
        assertEquals(ExportResult.Inactive, controller.exportResult.value)
    }

    @Test
    fun failuresMapToTheirMessages() {
        val mapper = ExportErrorMapper()
        // Both IOException and SecurityException map to EXPORT_RESULT_ERROR, FFmpegException maps
        // to FFMPEG_ERROR, and anything else maps to UNKNOWN.
        assertEquals(ExportError.EXPORT_RESULT_ERROR, mapper.map(IOException("disk full")))
        assertEquals(ExportError.EXPORT_RESULT_ERROR, mapper.map(SecurityException()))
        assertEquals(ExportError.FFMPEG_ERROR, mapper.map(FFmpegException("gif", RuntimeException())))
        assertEquals(ExportError.UNKNOWN, mapper.map(IllegalStateException()))
    }

    class Host : FragmentActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate so that views created afterwards inflate
            // against it.
            setTheme(app.R.style.AppTheme)
            super.onCreate(savedInstanceState)
        }
    }

    @Test
    fun loadingSheetShowsProgressAndCancels() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val fm = host.supportFragmentManager
        var cancelled = 0
        val sheet = LoadingScreenManager()

        // Set before show, and 150 after it. The seek bar ends at 100, so the value is capped.
        sheet.setProgress(10)
        sheet.show(fm, ImportExportAction.EXPORT) { cancelled++ }
        sheet.setProgress(150)
        shadowOf(Looper.getMainLooper()).idle()

        // The sheet is a fragment added under the tag "EditorLoadingScreen".
        val view = fm.findFragmentByTag("EditorLoadingScreen")!!.requireView()
        assertEquals(ctx.getString(ImportExportAction.EXPORT.titleResId),
            view.findViewById<TextView>(EditorIds.loadingScreenTitle).text.toString())
        assertEquals(100, view.findViewById<AppCompatSeekBar>(EditorIds.loadingScreenProgressView).progress)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        view.findViewById<TextView>(EditorIds.loadingScreenCancelButton).performClick()
        assertEquals(1, cancelled)

        sheet.dismiss(fm)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(fm.findFragmentByTag("EditorLoadingScreen"))
    }

    @Test
    fun loadingSheetDismissedRightAfterShowDoesNotStay() {
        val fm = Robolectric.buildActivity(Host::class.java).setup().get().supportFragmentManager
        val sheet = LoadingScreenManager()

        sheet.show(fm, ImportExportAction.IMPORT) {}
        // Dismissed before the looper has run show's pending work, yet no fragment remains
        // afterwards.
        sheet.dismiss(fm)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(fm.findFragmentByTag("EditorLoadingScreen"))
    }

    class ResultHost : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(app.R.style.AppTheme)
            super.onCreate(savedInstanceState)
        }
    }

    @Test
    fun afterExportTheHostGetsTheResultOrACancel() {
        // A Success result pointing at a png inside the export folder.
        val success = ExportResult.Success(emptyList(), Uri.fromFile(File(exportDir, "p.png")), Uri.EMPTY, Bundle())
        val done = Robolectric.buildActivity(ResultHost::class.java).setup().get()
        ExportResultHandler().doAction(done, success)
        // doAction with a result finishes the activity with RESULT_OK and puts the result under
        // "EXTRA_EXPORTED_SUCCESS".
        assertTrue(done.isFinishing)
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(done).resultCode)
        assertEquals(success, shadowOf(done).resultIntent.getParcelableExtra<ExportResult.Success>("EXTRA_EXPORTED_SUCCESS"))

        val cancelled = Robolectric.buildActivity(ResultHost::class.java).setup().get()
        // Called without a result, doAction finishes the activity with RESULT_CANCELED.
        ExportResultHandler().doAction(cancelled)
        assertTrue(cancelled.isFinishing)
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
    }
}
