package app.camera

/**
 * Audio capture modes
 *
 * @property shouldCaptureMic specifies if need to capture microphone audio input
 * @property enableEchoCanceler specifies if need to enable attached audio echo canceler
 */

enum class AudioCaptureMode(
    val shouldCaptureMic: Boolean,
    val enableEchoCanceler: Boolean
) {
    /**
     * The echo canceler is only enabled together with microphone capture.
     */
    NO_CAPTURE(false, false),
    CAPTURE(true, false),
    CAPTURE_WITH_ECHO_CANCELER(true, true)
}
