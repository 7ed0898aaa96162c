/*
 * Timestamped audio buffer; copy re-times it, and release does nothing unless overridden.
 */
package app.media

import app.media2.Rational
import java.nio.ByteBuffer

interface AudioSample : MediaResource {
    val timestamp: Rational
    val buffer: ByteBuffer

    fun copy(timestamp: Rational, buffer: ByteBuffer = this.buffer): AudioSample

    override fun release() {}
}
