/*
 * Exception that wraps another throwable and passes it up as its cause.
 */
package errors

class CauseWrapperException(override val cause: Throwable) : Exception(cause)
