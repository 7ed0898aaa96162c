package app.render

/**
 * List of classes for effects. Each class describes what effects might run on a device.
 */
enum class EffectsClass {
    /**
     * Ordered from no masks to highest; L0 makes supportsFaceAR return false.
     */
    EFFECTS_L0_NO_MASK,

    EFFECTS_L1_LOW,

    EFFECTS_L2_MEDIUM,

    EFFECTS_L3_HIGH
}
