/*
 * Keeps the given exception as its cause, so stack traces show both the message and the underlying
 * failure.
 */
package errors2

class WrappedException(msg: String, parent: Exception) : Exception(msg, parent)
