package video2

/** Makes the players that PlayerPool hands out. */
fun interface VideoPlayerFactory {
    fun create(): VideoPlayer
}
