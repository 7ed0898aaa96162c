/*
 * Declares a single callback that is handed the Throwable behind a reported failure.
 */
package app.editor2

interface ErrorCallback {
    fun onError(error: Throwable)
}
