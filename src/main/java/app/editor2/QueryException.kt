package app.editor2

/**
 * Thrown by a QueryResolver that cannot answer a query.
 */
class QueryException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
