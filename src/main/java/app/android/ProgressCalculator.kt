package app.android

/**
 * Result is a Float, e.g. progress 25 with duration 8000 gives 2000.0.
 */
internal object /* app.android. */ProgressCalculator {
    /**
     * Converts progress from the 0 to 100 range into a position within [duration]
     * @param duration total duration
     * @param progress progress in the range from 0 to 100
     */
    fun scaledProgress(progress: Float, duration: Long) = progress * duration / 100
}
