package app.effects.render

import android.util.Size

/**
 * Supplies decoded animation frames; call release once the decoder is no longer needed.
 */
interface FrameDecoder {
    /**
     * The size of the decoded frames
     */
    val size: Size

    /**
     * How many times the animation should be looped through
     */
    fun setLoopCount(loopCount: Int)

    /**
     * Timestamps for each frame in the input file
     */
    fun getFrameTimestamps(): List<Long>

    /**
     * Should be called to deallocate internal resources
     */
    fun release()

}
