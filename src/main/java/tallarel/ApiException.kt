package tallarel

/**
 * The message is text; as a data class, equality compares code and text.
 */
data class ApiException(val code: Int, val text: String) : Exception(text)
