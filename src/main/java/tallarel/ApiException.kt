/*
 * Carries a numeric error code with its message as a throwable exception.
 */
package tallarel

data class ApiException(val code: Int, override val message: String) : Exception(message)
