package camera.viewmodel

/**
 * Which panel the camera overlay shows. Plain classes compare by identity, so every request for a
 * panel is a new state (the overlay reopens it); only Speed is a single shared instance.
 */
sealed class CameraViewState {
    class Idle : CameraViewState()
    class ColorEffects : CameraViewState()
    class Masks : CameraViewState()
    class Backgrounds : CameraViewState()
    object Speed : CameraViewState()
    class Timer : CameraViewState()
    class PipSettings : CameraViewState()
}
