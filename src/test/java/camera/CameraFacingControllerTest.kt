package camera

import app.camera.LensFacing
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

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
    fun withNothingSavedTheConfiguredFirstFacingIsUsed() {
        val config = CameraConfig(isStartFrontFacingFirst = false)
        assertEquals(LensFacing.BACK, CameraFacingController(config, preference).getFacing())
    }
}
