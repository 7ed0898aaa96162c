/*
 * A single flag, false until markReady and cleared by reset.
 */
package app.preview

class PreviewHandler {

    private var ready = false

    fun reset() {
        ready = false
    }

    fun isReady(): Boolean = ready

    fun markReady() {
        ready = true
    }
}
