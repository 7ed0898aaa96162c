package app.network

/**
 * The effects server could not serve the request.
 */
class EffectException(message: String? = null) : Exception(message)
