/*
 * Implements AudioSample as a plain pair of a Rational timestamp and a ByteBuffer, with value
 * equality over both fields.
 */
package app.media

import app.media2.Rational
import java.nio.ByteBuffer

class SimpleAudioSamplesHolder(
    override val timestamp: Rational,
    override val buffer: ByteBuffer
) :
    AudioSample {
    companion object {
        private val EMPTY = SimpleAudioSamplesHolder(Rational(), ByteBuffer.allocate(0))
    }

    override fun copy(timestamp: Rational, buffer: ByteBuffer) =
        SimpleAudioSamplesHolder(timestamp, buffer)

    /**
     * Delegates to the default release in AudioSample.
     */
    override fun release() = super.release()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SimpleAudioSamplesHolder) return false
        if (timestamp != other.timestamp) return false
        // ByteBuffer equality compares the remaining bytes, so distinct buffers with the same
        // remaining content are equal.
        if (buffer != other.buffer) return false
        return true
    }

    /**
     * The buffer's hash depends on its position, so moving that position changes this holder's
     * hash.
     */
    override fun hashCode(): Int = timestamp.hashCode() * 31 + buffer.hashCode()

    override fun toString(): String =
        "SimpleAudioSamplesHolder(timestamp=$timestamp, buffer=$buffer)"
}
