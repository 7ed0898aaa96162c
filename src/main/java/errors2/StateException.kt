/*
 * A message-only exception that is not an IllegalStateException, so catching that type skips it.
 */
package errors2

class StateException(msg: String) : Exception(msg)
