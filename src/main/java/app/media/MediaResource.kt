/*
 * Declares a single release hook for objects that hold media resources.
 */
package app.media

interface MediaResource {
    fun release()
}
