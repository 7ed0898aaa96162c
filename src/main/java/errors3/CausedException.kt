/*
 * Exception with a message and an optional cause.
 */
package errors3

class CausedException(errorMessage: String, errorCause: Throwable?) :
    Exception(errorMessage, errorCause)
