package app.core

/**
 * The clips already fill the maximum recording duration.
 */
class CameraLimitException : Exception("Recording duration limit reached")
