/*
 * Interface for a consumer that accepts audio samples and can be flushed.
 */
package app.player

import app.media.AudioSample

interface FrameSink {
    fun accept(sample: AudioSample)
    fun flush()
}
