package app.render

/**
 * Check capability for Face AR
 */
interface FaceArCapability {

    /**
     * True when Face AR can run on this device.
     */
    fun isSupported(): Boolean
}
