package com.fenriro.sdk.playback.internal.avplayer.audio

import java.nio.ByteBuffer

/** A device audio sink the AV player writes mixed PCM to. */
interface AudioOutput {
    /** Frames played so far. */
    val position: Long

    fun setPlaying(playing: Boolean)

    fun hasSpace(): Boolean

    fun flush()

    fun release()

    /** Writes what the output takes now and moves the buffer's position past it. */
    fun write(data: ByteBuffer)
}
