/*
 * Media event carrying a callback that receives each decoded buffer with its position, timestamp
 * and timeline speed.
 */
package com.fenriro.sdk.ve.media

import java.nio.ByteBuffer

internal class CallbackEvent(val callback: DecodeCallback): MediaEvent() {
    fun interface DecodeCallback {
        fun onFrameDecoded(params: DecodeParams, position: Int, buffer: ByteBuffer, timestamp: Long, timelineSpeed: Int)
    }
}
