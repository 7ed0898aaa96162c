/*
 * Declares a message-only throwable that extends Throwable directly, not Exception.
 */
package error

class AppException(s: String) : Throwable(s)
