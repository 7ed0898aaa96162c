/*
 * Robolectric tests of the recording paths: the preview controller failing its licence check once
 * its surface appears, a countdown view ending while detached, and a recording start sending
 * playVideo() to the effect engine for a picked background video. They resolve objects from the
 * already started Koin graph. The last test adds bindings with loadKoinModules and lets
 * main-thread work run through awaitMain.
 */
package camera

import android.animation.Animator
import android.net.Uri
import android.os.Looper
import android.util.Size
import android.view.SurfaceView
import app.audio.EglRendererFactory
import app.camera.DefaultSdkManagerProvider
import app.effects2.EffectPlayerWrapper
import app.pip.PictureInPictureSourceParams
import app.render.EffectConfigParser
import app.render.MediaRenderer
import app.render.MediaSizeResolver
import app.ui.AnimationListener
import app.ui.TimerCounterView
import camera.viewmodel.CameraViewModel
import com.fenriro.sdk.core.media.gallery.Video
import com.fenriro.sdk.effect_player.EffectPlayer
import editor.awaitMain
import java.io.File
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class CameraRecordingTest {

    @Test
    fun cameraPreviewStopsAtTheLicenceRefusal() {
        val ctx = RuntimeEnvironment.getApplication()
        // The provider is built from the context, an object taken from Koin and an EGL renderer
        // factory. provide() hands out the controller, and clear() releases it at the end of the
        // test.
        val provider = DefaultSdkManagerProvider(ctx, GlobalContext.get().get(), EglRendererFactory())
        val controller = provider.provide()
        val view = SurfaceView(ctx)
        controller.setPreviewView(view)
        controller.open()
        // Robolectric's fake holder collects the callbacks that open() registered. They are fired
        // by hand below, because no real surface is ever created here.
        val holder = shadowOf(view).fakeSurfaceHolder

        // the preview engine is sized by the licence's resolution cap; the stand-in licence refuses
        val refused = assertThrows(IllegalArgumentException::class.java) {
            holder.callbacks.forEach { it.surfaceCreated(holder) }
        }
        assertTrue("License is unknown" in refused.message.orEmpty())
        // The refusal is thrown from surfaceCreated, and recording must still read as off
        // afterwards.
        assertFalse(controller.isRecording)
        provider.clear()
    }

    @Test
    fun aCountdownOffTheScreenStillEnds() {
        var ended = false
        // The view is never attached to a window, which is the case under test.
        val timer = TimerCounterView(RuntimeEnvironment.getApplication())
        timer.setAnimatorListener(object : AnimationListener {
            override fun onAnimationStart(animation: Animator) = Unit
            override fun onAnimationEnd(animation: Animator) { ended = true }
        })
        timer.startAnimation(5, true)
        val end = System.currentTimeMillis() + 3_000
        // Polls for at most 3 s of wall time. Each 10 ms it idles the main looper so the
        // animator's frames and its end callback can run.
        while (!ended && System.currentTimeMillis() < end) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(ended)
    }

    @Test
    fun aRecordingStartPlaysThePickedBackgroundVideo() {
        val ctx = RuntimeEnvironment.getApplication()
        // the face-AR engine over the stand-in player, whose current effect keeps the scripts sent to it
        val player = EffectPlayer(720, 1280)
        val engine = EffectPlayerWrapper(player, EffectConfigParser())
        loadKoinModules(module {
            // The proxy answers isSupported with true and returns the wrapper engine from every
            // other method, so the view model reaches this engine.
            single { Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MediaRenderer::class.java)) { _, m, _ -> if (m.name == "isSupported") true else engine } as MediaRenderer }
            // a recording size that does not read the licence
            single { Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MediaSizeResolver::class.java)) { _, _, _ -> Size(720, 1280) } as MediaSizeResolver }
        })
        // The view model is built with empty picture-in-picture params.
        val viewModel = GlobalContext.get().get<CameraViewModel> { parametersOf(PictureInPictureSourceParams.EMPTY) }
        // Registers stats for the session's output file, so space queries on that path return
        // 1,000,000 blocks instead of nothing.
        ShadowStatFs.registerStats(GlobalContext.get().get<RecordingSession>().getOutputFile(), 1_000_000, 1_000_000, 1_000_000)
        // the background effect, activated as the camera's render thread activates it
        val background = File(ctx.filesDir, "Background").apply { mkdirs() }
        File(background, "config.json").writeText("""{"bgSeparation": true}""")
        // Uses the view model's own ActivationListener, so the view model learns that this
        // background effect is active.
        engine.loadEffectWithListener(background.path, viewModel.arEffectHandler.ActivationListener())
        // The current effect's command list records every script sent to it. The tests count and
        // compare against it.
        val commands = player.effectManager()!!.current()!!.commands
        // A 64-byte file stands as the picked video. Picking it sends the two commands named
        // below.
        viewModel.setSelectedGallery(Video(Uri.fromFile(File(ctx.cacheDir, "bg.mp4").apply { writeBytes(ByteArray(64)) }), "bg", "camera", 1000))
        awaitMain { commands.size == 2 } // setBgVideoByFd(fd), rotateBg(0)

        viewModel.startRecording()
        awaitMain { commands.size > 2 }
        // drop(2) skips the two commands sent when the video was picked. Starting the recording
        // must add playVideo() and nothing else.
        assertEquals(listOf("playVideo()"), commands.drop(2))
    }
}
