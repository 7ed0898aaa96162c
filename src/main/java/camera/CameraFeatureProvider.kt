package camera

/**
 * What the device's camera supports.
 */
interface CameraFeatureProvider {
    fun isRecordingSupported(): Boolean
}
