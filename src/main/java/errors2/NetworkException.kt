/*
 * A message-only Exception subclass, so catch blocks can single out this type.
 */
package errors2

class NetworkException(msg: String) : Exception(msg)
