/*
 * Runs real exports under Robolectric, using three shadows so the encoding path can finish and the
 * frame timing can be read. SurfaceInputCodec gives MediaCodec an input surface and turns end of
 * input into an empty end-of-stream buffer. FrameTimestamps records each presentation time the
 * export sets through EGL. DescriptorDup lets ExifInterface read a photo. FrameTimestamps is a
 * singleton that keeps its list across tests, so @Before empties it. The tests check frame times
 * under speed effects, an export with music, and how consecutive runs on one exporter wait for
 * each other.
 */
package app.export

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.net.Uri
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.os.ParcelUuid
import android.system.Os
import android.util.Size
import android.view.Surface
import app.export3.ExportPlanner
import app.export3.ExportProgressListener
import app.media2.ViewMode
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.core.effects.RenderableEffect
import com.fenriro.sdk.effects.ve.visual.flash.FlashDrawable
import com.fenriro.sdk.ve.domain.TimeBundle
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.effects.Effects
import effect.timed.SpeedTimedEffect
import effect.timed.VisualTimedEffect
import errors.ExportStoppedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec
import testclips.makeTestClip
import testclips.makeTestTone
import video.effect.speed.RapidSpeedEffect
import java.io.File
import java.io.FileDescriptor
import java.nio.FloatBuffer
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.math.roundToInt

/** Robolectric's codec with what an encoder fed through a surface needs: the surface and its end of stream. */
@Implements(MediaCodec::class)
class SurfaceInputCodec : ShadowMediaCodec() {
    /**
     * The real codec this shadow belongs to, so signalEndOfInputStream can queue a buffer into it.
     */
    @RealObject private lateinit var codec: MediaCodec

    @Implementation
    protected fun createInputSurface() = Surface(SurfaceTexture(0))

    @Implementation
    protected fun signalEndOfInputStream() =
        codec.queueInputBuffer(codec.dequeueInputBuffer(0), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
}

/** Keeps the timestamps the export gives its frames. */
@Implements(EGLExt::class)
object FrameTimestamps {
    /**
     * Presentation times in nanoseconds, in call order.
     */
    val ns = mutableListOf<Long>()

    @JvmStatic @Implementation
    fun eglPresentationTimeANDROID(display: EGLDisplay, surface: EGLSurface, time: Long) = ns.add(time)
}

/** Robolectric's Os with the dup ExifInterface asks for a photo's descriptor: the descriptor itself. */
@Implements(Os::class)
object DescriptorDup {
    @JvmStatic @Implementation
    fun dup(fd: FileDescriptor) = fd
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SurfaceInputCodec::class, FrameTimestamps::class, DescriptorDup::class])
class ExportTimingTest {

    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Read on each use, so it always reflects the current global Koin instance.
     */
    private val koin get() = KoinPlatform.getKoin()

    @Before
    fun clearTimestamps() = FrameTimestamps.ns.clear()

    @Test
    fun exportedFramesRiseWithTheSpeedsAndDrawTheEffectsOfTheirClipTime() {
        // 3 s at 10 fps, played twice as fast up to 1 s, then a 1 s photo, twice as fast up to 0.5 s; Flash laid
        // where the editor lays it
        val clip = makeTestClip(ctx, File(ctx.cacheDir, "export.mp4"), seconds = 3)
        val range = VideoRecordRange(durationMs = 3000L, speed = 1f, sourceUri = Uri.fromFile(clip), type = ViewMode.GALLERY, pipApplied = false)
        val photo = File(ctx.cacheDir, "photo.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val picture = VideoRecordRange(durationMs = 1000L, speed = 1f, sourceUri = Uri.fromFile(photo), mimeType = "image/png", type = ViewMode.GALLERY, pipApplied = false)
        val flash = FlashDrawable()
        val drawnAtMs = mutableListOf<Int>()
        // Delegates everything to flash except createEffectRenderer. That renderer records
        // frameTime in ms and draws nothing.
        val seenFlash = object : RenderableEffect by flash {
            override fun createEffectRenderer(size: Size): EffectRenderer = object : EffectRenderer by flash.createEffectRenderer(size) {
                override fun render(texture: Int, rotation: Int, matrix: FloatBuffer?, sinceStart: Float, frameTime: Float) {
                    drawnAtMs += (frameTime * 1000).roundToInt()
                }
            }
        }
        val effects = Effects().apply {
            // Each pair of bounds is a TimeBundle plus a timeline ms. Clip 1 begins at 3000, so
            // (1, 500) goes with 3500.
            speedStack.push(SpeedTimedEffect(RapidSpeedEffect(), TimeBundle(0, 0), 0, TimeBundle(0, 1000), 1000))
            visualStack.push(VisualTimedEffect(seenFlash, TimeBundle(0, 1000), 1000, TimeBundle(0, 2500), 2500))
            speedStack.push(SpeedTimedEffect(RapidSpeedEffect(), TimeBundle(1, 0), 3000, TimeBundle(1, 500), 3500))
            visualStack.push(VisualTimedEffect(seenFlash, TimeBundle(1, 500), 3500, TimeBundle(1, 1000), 4000))
        }
        // The 64x48 export size is the size of the photo.
        val params = koin.get<ExportPlanner>().plan(effects, VideoRangeList(listOf(range, picture)), emptyList(), 1f).single().copy(size = Size(64, 48))
        val progress = object : ExportProgressListener {
            override fun onProgress(progress: Int) = Unit
        }

        VideoExporter().runExport(ctx, progress, koin.get(), koin.get(), File(ctx.cacheDir, "out.mp4").path, params, null, true)

        // source 0..0.9 s at 50 ms a frame, then 1 s onwards from 0.5 s at 100 ms a frame
        val expectedMs = (0 until 10).map { it * 50L } + (10 until 30).map { it * 100L - 500 }
        // The first 30 timestamps are the clip's frames. For example, source frame 12 at 1200 ms
        // lands at 1200 - 500 = 700 ms, which is 700_000_000 ns.
        assertEquals(expectedMs.map { it * 1_000_000 }, FrameTimestamps.ns.take(30))
        // the photo from 2.5 s: 30 frames a second of it, 0..0.5 s of it at half their time
        val photoMs = (0 until 30).map { it * 100 / 3.0 }.map { 2500 + (if (it < 500) it / 2 else it - 250).roundToInt() }
        // Example: photo frame 3 sits at 100 ms, and halved that gives 2550. Photo frame 20 sits
        // at 666.7 ms, and minus 250 that gives 2916.7, which rounds to 2917.
        assertEquals(photoMs, FrameTimestamps.ns.drop(30).map { (it / 1e6).roundToInt() })
        // the frames of source 1.0..2.5 s and of the photo's 0.5..1 s
        assertEquals((10..25).map { it * 100 - 500 } + photoMs.drop(16), drawnAtMs)
    }

    /**
     * The timeout makes the test fail rather than hang if the export never ends.
     */
    @Test(timeout = 60_000)
    fun anExportWithMusicEnds() {
        // 1 s of clip with 1 s of music on it: the music's track is made and the export finishes
        val clip = makeTestClip(ctx, File(ctx.cacheDir, "clip.mp4"), seconds = 1)
        val range = VideoRecordRange(durationMs = 1000L, speed = 1f, sourceUri = Uri.fromFile(clip), type = ViewMode.GALLERY, pipApplied = false)
        val tone = Uri.fromFile(makeTestTone(ctx, File(ctx.cacheDir, "tone.m4a"), 1.0))
        val music = ExportAudioSource(ParcelUuid(UUID.randomUUID()), tone, 0, 1000, 0, 1000, 1f, FadeEffect(0, 0))
        val params = koin.get<ExportPlanner>().plan(Effects(), VideoRangeList(listOf(range)), listOf(music), 1f).single().copy(size = Size(64, 48))
        val out = File(ctx.cacheDir, "music.mp4")

        VideoExporter().runExport(ctx, object : ExportProgressListener {
            override fun onProgress(progress: Int) = Unit
        }, koin.get(), koin.get(), out.path, params, null, true)

        // 1 s of clip at 10 fps gives 10 frames, and the music adds no video frames.
        assertEquals(10, FrameTimestamps.ns.size)
        assertTrue(out.length() > 0)
    }

    @Test
    fun theNextExportWaitsForARunningOrCancelledOneAndGoesOn() {
        val clip = makeTestClip(ctx, File(ctx.cacheDir, "short.mp4"), seconds = 1)
        val range = VideoRecordRange(durationMs = 1000L, speed = 1f, sourceUri = Uri.fromFile(clip), type = ViewMode.GALLERY, pipApplied = false)
        val params = koin.get<ExportPlanner>().plan(Effects(), VideoRangeList(listOf(range)), emptyList(), 1f).single().copy(size = Size(64, 48))
        val exporter = VideoExporter()
        // Every call uses the same exporter, so runs that follow one another have to wait for each
        // other.
        fun export(progress: ExportProgressListener) =
            exporter.runExport(ctx, progress, koin.get(), koin.get(), File(ctx.cacheDir, "out.mp4").path, params, null, true)
        // A daemon thread that blocks in awaitIdle. Because it is a daemon, a thread left stuck
        // cannot keep the JVM alive.
        fun waiter() = thread(isDaemon = true) { exporter.awaitIdle() }

        // the next export's wait, begun while this one runs, ends with it
        var waiting: Thread? = null
        export(object : ExportProgressListener {
            override fun onProgress(progress: Int) {
                // Only on the first progress call: starts the waiter and spins until it is blocked
                // in WAITING. The wait is then known to have begun while the export is still
                // running.
                if (waiting == null) waiting = waiter().also { while (it.isAlive && it.state != Thread.State.WAITING) Thread.sleep(1) }
            }
        })
        // Once the run returns, the waiter must finish within 5 s, proving awaitIdle was released
        // by the end of the run.
        assertFalse(waiting!!.apply { join(5_000) }.isAlive)

        // a cancel during the speed preparation stops the run and lets the next one go on
        exporter.cancel()
        assertTrue(runCatching { export(object : ExportProgressListener { override fun onProgress(progress: Int) = Unit }) }.exceptionOrNull() is ExportStoppedException)
        // After the stopped run, awaitIdle returns, so a cancelled run does not leave the exporter
        // busy.
        assertFalse(waiter().apply { join(5_000) }.isAlive)
    }
}
