package defaults

import android.hardware.Camera
import camera.CameraFeature

/**
 * Recording is supported when the device has a camera.
 */
class DefaultCameraFeature : CameraFeature {
    @Suppress("DEPRECATION")
    override fun isRecordingSupported(): Boolean = Camera.getNumberOfCameras() > 0
}
