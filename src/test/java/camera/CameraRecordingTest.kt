package camera

import android.animation.Animator
import android.os.Looper
import android.view.SurfaceView
import app.audio.EglRendererFactory
import app.camera.DefaultSdkManagerProvider
import app.ui.AnimationListener
import app.ui.TimerCounterView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraRecordingTest {

    @Test
    fun cameraPreviewStopsAtTheLicenceRefusal() {
        val ctx = RuntimeEnvironment.getApplication()
        val provider = DefaultSdkManagerProvider(ctx, GlobalContext.get().get(), EglRendererFactory())
        val controller = provider.provide()
        val view = SurfaceView(ctx)
        controller.setPreviewView(view)
        controller.open()
        val holder = shadowOf(view).fakeSurfaceHolder

        // the preview engine is sized by the licence's resolution cap; the stand-in licence refuses
        val refused = assertThrows(IllegalArgumentException::class.java) {
            holder.callbacks.forEach { it.surfaceCreated(holder) }
        }
        assertTrue("License is unknown" in refused.message.orEmpty())
        assertFalse(controller.isRecording)
        provider.clear()
    }

    @Test
    fun aCountdownOffTheScreenStillEnds() {
        var ended = false
        val timer = TimerCounterView(RuntimeEnvironment.getApplication())
        timer.setAnimatorListener(object : AnimationListener {
            override fun onAnimationStart(animation: Animator) = Unit
            override fun onAnimationEnd(animation: Animator) { ended = true }
        })
        timer.startAnimation(5, true)
        val end = System.currentTimeMillis() + 3_000
        while (!ended && System.currentTimeMillis() < end) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(ended)
    }
}
