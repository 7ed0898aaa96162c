/*
 * Defines a closed set of four singleton editor failure exceptions.
 */
package app.editor2

sealed class EditorError : Exception() {
    object Unknown : EditorError()
    object Timeout : EditorError()
    object Invalid : EditorError()
    object Canceled : EditorError()
}
