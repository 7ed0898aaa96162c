package coreui

/**
 * A screen that waits for the camera and microphone permissions the activity asked for.
 */
interface CameraPermissionListener {
    fun onCameraPermissionResult(isGranted: Boolean)
}
