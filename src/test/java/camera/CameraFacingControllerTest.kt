package camera

import android.os.Looper
import android.view.View
import app.extensions.cameraAndAudioPermissions
import app.camera.LensFacing
import app.transitions.VideoTrimmerTest
import camera.viewmodel.CameraFragment
import com.fenriro.sdk.cameraui.session.CameraSessionType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraFacingControllerTest {

    private val preference = CameraPreference(RuntimeEnvironment.getApplication())

    @Test
    fun lastFacingIsRestoredOnlyWhenTheConfigSavesIt() {
        CameraFacingController(CameraConfig(), preference).setFacing(LensFacing.BACK)

        assertEquals(LensFacing.BACK, CameraFacingController(CameraConfig(), preference).getFacing())
        // not saving the last facing: the configured first facing wins
        assertEquals(
            LensFacing.FRONT,
            CameraFacingController(CameraConfig(isSaveLastCameraFacing = false), preference).getFacing()
        )
    }

    @Test
    fun theCameraScreenGetsItsViewModelFromTheAppsKoinAndSwitchesFacing() {
        val host = Robolectric.buildActivity(VideoTrimmerTest.Host::class.java).setup().get()
        shadowOf(host.application).grantPermissions(*cameraAndAudioPermissions)
        val camera = CameraFragment.newInstance(null, null, CameraSessionType.NEW_SESSION)
        host.supportFragmentManager.beginTransaction().add(app.R.id.videoCreationFragmentContainer, camera).commitNow()

        // the camera opens on the front lens; the switch button (taps a second apart) turns it to the back one and keeps it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        camera.requireView().findViewById<View>(R.id.cameraOverlaySwitchBtn).performClick()
        assertEquals(LensFacing.BACK, CameraFacingController(CameraConfig(), preference).getFacing())
    }

    @Test
    fun withNothingSavedTheConfiguredFirstFacingIsUsed() {
        val config = CameraConfig(isStartFrontFacingFirst = false)
        assertEquals(LensFacing.BACK, CameraFacingController(config, preference).getFacing())
    }
}
