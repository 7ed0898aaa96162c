/*
 * Wraps a value so that it is consumed once: getContentIfNotHandled returns it the first time and
 * null afterwards, while peekContent always returns it.
 */
package app.ui

open class Event<out T>(private val content: T) {
    private var handled: Boolean = false

    fun markHandled() {
        handled = true
    }

    fun peekContent(): T = content

    fun getContentIfNotHandled(): T? {
        return if (handled) {
            null
        } else {
            handled = true
            content
        }
    }
}
