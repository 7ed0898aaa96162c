/*
 * Holds the app-wide animation duration; it starts at NORMAL and is read-only from outside.
 */
package app.ui

object AnimationConfig {
    private var currentDuration: AnimationDuration = AnimationDuration.NORMAL

    fun getCurrentDuration(): AnimationDuration = currentDuration
}
