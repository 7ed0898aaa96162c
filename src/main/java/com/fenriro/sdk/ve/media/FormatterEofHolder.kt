/*
 * Empty audio sample that carries only a timestamp; copy keeps the new timestamp and ignores the
 * given buffer.
 */
package com.fenriro.sdk.ve.media

import app.media2.Rational
import app.media.AudioSample
import java.nio.ByteBuffer

internal data class FormatterEofHolder(override val timestamp: Rational): AudioSample {
    /**
     * One zero-capacity buffer per instance.
     */
    private val emptyBuffer = ByteBuffer.allocate(0)

    override val buffer: ByteBuffer
        get() = emptyBuffer

    override fun copy(timestampSec: Rational, buffer: ByteBuffer) =
        FormatterEofHolder(timestampSec)
}
