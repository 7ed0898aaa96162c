package app.media.gallery

/**
 * How the camera plays the chosen music track while recording.
 */
class MusicPlaybackParams(val volume: Float = 1f, val looping: Boolean = true)
