/*
 * Checks that one known device model is classed as unsupported, which turns off face AR and drops
 * both the preview and export resolution to VGA360.
 */
package app.render

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class HardwareResolutionTest {

    @Test
    fun deviceClassSetsEveryStageResolutionAndFaceAr() {
        // The model is set before the detector is built, so the detector sees it whenever it reads
        // it.
        ShadowBuild.setModel("SM-A510F")

        val detector = HardwareClassDetector()
        // The resolution provider takes its answers from the detector's class.
        val resolutions = PerformanceResolutionProvider(detector)

        assertEquals(PerformanceClass.PERF_C0_NOT_SUPPORTED, detector.getHardwareClass())
        assertFalse(detector.getHardwareClass().supportsFaceAR())
        assertEquals(Resolutions.Resolution.VGA360, resolutions.getPreviewResolution())
        assertEquals(Resolutions.Resolution.VGA360, resolutions.getExportResolution())
    }
}
