package app.ui

/**
 * Recording speeds the camera offers; [speedValue] is the factor clips are recorded at.
 */
enum class RecordSpeed(val speedValue: Float) {
    X05(0.5f),
    X1(1f),
    X2(2f),
    X3(3f);

    companion object {
        /**
         * Unknown values fall back to normal speed.
         */
        fun fromSpeedValue(value: Float): RecordSpeed = values().firstOrNull { it.speedValue == value } ?: X1
    }
}
