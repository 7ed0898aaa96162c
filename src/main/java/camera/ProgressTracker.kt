/*
 * Single shared progress value, clamped to 0..1000.
 */
package camera

object ProgressTracker {
    @Volatile private var progress: Float = 0f

    fun advance(deltaTime: Float, onChanged: (Int) -> Unit) {
        if (deltaTime == 0f) return

        // Adds half the delta, then reports it truncated: 10 + 3*0.5 = 11.5 gives 11.
        progress = (progress + (deltaTime * 0.5f))
            .coerceIn(0f, 1000f)

        onChanged(progress.toInt())
    }

    fun reset() {
        progress = 0f
    }
}
