/*
 * Holds just a message and extends Exception directly, not IllegalArgumentException.
 */
package errors2

class ValidationException(msg: String) : Exception(msg)
