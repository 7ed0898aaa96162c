package app.common

/**
 * Whether the camera starts with the microphone muted.
 */
class MuteMicConfig(val mutedByDefault: Boolean = false)
