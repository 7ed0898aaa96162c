package app.player

/** Makes the player core that a VideoPlayerThread drives. */
fun interface PlayerWrapperFactory {
    fun create(): PlayerCore
}
