/*
 * Determines the device's PerformanceClass once, during construction, by getting the GL renderer
 * from RendererDetectThread and passing it to HardwareCapabilitiesDetector. The result is logged
 * and returned unchanged by every later getHardwareClass call.
 */
package app.render

import android.util.Log
import com.fenriro.sdk.core.HardwareCapabilitiesDetector

class HardwareClassDetector : HardwareClassProvider {

    private var hardwareClass: PerformanceClass

    init {
        val glRenderer = RendererDetectThread().startAndGetRenderer()

        hardwareClass = HardwareCapabilitiesDetector.detectPerformance(glRenderer)
        Log.d(TAG, "Hardware.Class = $hardwareClass")

    }

    companion object {
        private const val TAG = "HardwareCapDetector"
    }

    override fun getHardwareClass() = hardwareClass


}
