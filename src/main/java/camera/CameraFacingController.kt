/*
 * Decides which lens to open, consulting the stored facing only when the config says to remember
 * it.
 */
package camera

import app.camera.LensFacing

class CameraFacingController(
    private val cameraConfig: CameraConfig,
    private val cameraPreference: CameraPreference
) {
    fun getFacing(): LensFacing {
        // When remembering, the start flag is passed to the preference as its fallback default.
        val isFrontFacing = if (cameraConfig.isSaveLastCameraFacing) {
            cameraPreference.isFrontFacing(cameraConfig.isStartFrontFacingFirst)
        } else {
            cameraConfig.isStartFrontFacingFirst
        }
        return if (isFrontFacing) LensFacing.FRONT else LensFacing.BACK
    }

    fun setFacing(lensFacing: LensFacing) {
        cameraPreference.setFrontFacing(lensFacing == LensFacing.FRONT)
    }
}
