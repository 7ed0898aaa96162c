/*
 * Implements EditorUtilityManager with an empty onReleased, so release notifications are ignored.
 */
package app.render

class NoOpSurfaceListener : EditorUtilityManager {
    override fun onReleased() {
        // NO-OP
    }

}
