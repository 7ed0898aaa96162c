/*
 * Drives RenderThread, CameraSdkController and Camera2 against a front camera registered with
 * Robolectric. Every listener callback is logged as a string in events. awaitEvent polls that log
 * while idling the main looper, so callbacks posted from other threads can arrive. startedThread
 * fixes the required order: register the camera, build the thread, start it, report the surface,
 * start preview, then wait for onReady.
 */
package com.fenriro.android.sdk.camera

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import app.effects2.CachedPlayerProvider
import app.media2.DefaultAspectRatioProvider
import app.render.HardwareClassDetector
import app.render.MediaRenderer
import app.render.NoOpSurfaceListener
import app.render.PerformanceResolutionProvider
import video.ExportSizeResolver
import app.audio.EglRendererFactory
import app.audio.encode.RecordingListener
import app.camera.AudioCaptureMode
import app.camera.ViewSizeMode
import app.render.PerformanceClass
import com.fenriro.sdk.core.effects.EffectFrameProcessor
import com.fenriro.sdk.core.params.CameraOrientation
import com.fenriro.sdk.core.params.FullImageDataParams
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The render thread below the licence-gated preview engine, with the software engine: camera,
 * record session and encoder. Robolectric's codec gives no input surface, so frames are not encoded
 * here.
 */
@RunWith(RobolectricTestRunner::class)
class RenderThreadRecordingTest {

    private val ctx = RuntimeEnvironment.getApplication()
    private val size = Size(16, 32)
    /**
     * Callbacks may be added from the render thread while the test thread reads, so a thread-safe
     * list is used.
     */
    private val events = CopyOnWriteArrayList<String>()

    /**
     * Logs the method name plus "=" and the first argument. A Bitmap is logged as its size, so a
     * 16x32 photo logs "onPhotoCaptured=16x32". A call without arguments logs only the name. Every
     * call returns null.
     */
    private inline fun <reified T> recorder(): T = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, args ->
        events += m.name + (args?.firstOrNull()?.let { if (it is Bitmap) "=${it.width}x${it.height}" else "=$it" } ?: "")
        null
    } as T

    // The thread keeps its listeners weakly, as the screen that owns them does, so the test holds them.
    private val cameraListener = recorder<CameraEventListener>()
    private val recordingListener = recorder<RecordingListener>()

    /**
     * Waits at most 30 s. The failure message lists every event seen so far.
     */
    private fun awaitEvent(event: String) {
        val end = System.currentTimeMillis() + 30_000
        while (event !in events && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("$event in $events", event in events)
    }

    /**
     * A 16x32 RGBA frame: 4 bytes a pixel, so a row stride of 16 * 4 = 64 and a direct buffer of
     * 2048 bytes.
     */
    private fun frame() = FullImageDataParams(
        size.width, size.height, ByteBuffer.allocateDirect(size.width * size.height * 4), null, null,
        size.width * 4, 0, 0, 4, 0, 0, CameraOrientation.DEG_0, false, 0, PixelFormat.RGBA_8888
    )

    /**
     * Registers camera "1" as front-facing with the shadow CameraManager. The camera code then
     * finds a device to open.
     */
    private fun addCamera() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(ctx.getSystemService(CameraManager::class.java)).addCamera("1", characteristics)
    }

    private fun startedThread(engine: EffectFrameProcessor): Pair<RenderThread, RenderThreadHandler> {
        addCamera()
        val thread = RenderThread(
            ctx, Surface(SurfaceTexture(1)), engine, cameraListener, recordingListener,
            size, PerformanceClass.PERF_C3_MEDIUM, null, ViewSizeMode.FIXED, EglRendererFactory()
        )
        val render = thread.startAndGetHandler()
        // The surface must be reported before startPreview, and onReady marks the point where the
        // pipeline can take requests.
        render.surfaceCreated()
        (thread.renderer as RenderPipeline).startPreview()
        awaitEvent("onReady")
        return thread to render
    }

    @Test(timeout = 60_000)
    fun clipStoppedBeforeItsFirstFrameOnlyReportsFinished() {
        val (thread, render) = startedThread(EffectFrameProcessor(size))
        val clip = File(ctx.filesDir, "draft/clip.mp4").apply { parentFile!!.mkdirs() }
        // applyEffect with a file path, no audio capture and 2f starts writing the clip. The file
        // exists once onMirrorChanged=true is logged.
        render.applyEffect(clip.path, AudioCaptureMode.NO_CAPTURE, 2f)
        awaitEvent("onMirrorChanged=true")
        assertTrue(clip.exists())

        // Stopping before any frame is encoded still yields onFinished, and the mirror flag is
        // reported back as false.
        render.stopRecording()
        awaitEvent("onFinished")
        assertTrue("onMirrorChanged=false" in events)
        thread.shutdown()
    }

    @Test(timeout = 60_000)
    fun photoIsTheNextComposedFrameAtTheRenderSize() {
        val engine = EffectFrameProcessor(size)
        val (thread, render) = startedThread(engine)
        render.takePhoto()
        // One processed frame followed by onFrameAvailable gives the pending photo its frame,
        // sized to the 16x32 render size.
        engine.processFullImage(frame(), System.nanoTime())
        render.onFrameAvailable(System.nanoTime())
        awaitEvent("onPhotoCaptured=16x32")
        thread.shutdown()
    }

    @Test(timeout = 60_000)
    fun theControllerHearsThatAMaskIsActive() {
        addCamera()
        val faceAr = CachedPlayerProvider(
            ExportSizeResolver(DefaultAspectRatioProvider()), PerformanceResolutionProvider(HardwareClassDetector()),
            DefaultAspectRatioProvider(), 2, NoOpSurfaceListener()
        )
        val engine = faceAr.createEngine(size)
        // Delegates everything to the provider except getEngine, which returns the engine built
        // here.
        val controller = CameraSdkController(ctx, object : MediaRenderer by faceAr {
            override fun getEngine() = engine
        }, EglRendererFactory())
        val view = SurfaceView(ctx)
        controller.setPreviewView(view)
        controller.open()
        val surface = Surface(SurfaceTexture(1))
        // Only getSurface is answered, and every other holder method returns null. This holder
        // goes to the callbacks in place of the fake one.
        val holder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, m, _ ->
            if (m.name == "getSurface") surface else null
        } as SurfaceHolder
        shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }

        val mask = File(ctx.filesDir, "mask").apply { mkdirs() }
        // The callback receives the activated path, which awaitEvent matches.
        controller.setDataSource(mask.path) { events += "activated=$it" }
        awaitEvent("activated=${mask.path}")
        controller.release()
    }

    @Test(timeout = 60_000)
    fun aCameraClosedWhileItOpensOpensOnTheNextCall() {
        addCamera()
        // The two recorder proxies take their listener types from Camera2's parameters.
        val camera = Camera2(recorder(), recorder(), ctx, EffectFrameProcessor(size), size,
            PerformanceClass.PERF_C3_MEDIUM, null, ViewSizeMode.FIXED)
        camera.prepare()
        camera.openCamera()
        camera.closeCamera()
        // Closing while the open is still pending, then idling the looper, sets up the case where
        // the next openCamera must still reach requestReady.
        shadowOf(Looper.getMainLooper()).idle()

        camera.openCamera()
        awaitEvent("requestReady")
        camera.closeCamera()
    }
}
