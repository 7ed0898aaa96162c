package timing

/**
 * Monotonic source suited to measuring intervals; values are unrelated to wall-clock time.
 */
object NanoClock {
    /**
     * Returns the current timestamp in nanoseconds.
     */
    fun nanoTime() = System.nanoTime()
}
