package camera.viewmodel

/**
 * Whether the camera is capturing a clip right now.
 */
sealed class CaptureState {
    object Idle : CaptureState()
    object Running : CaptureState()
}
