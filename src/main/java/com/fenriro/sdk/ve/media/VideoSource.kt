/*
 * A VideoPlayer whose Listener gets decode params, supplies draw params and size, and is told of
 * ready frames and of completed seeks.
 */
package com.fenriro.sdk.ve.media

import android.util.Size
import com.fenriro.sdk.ve.data.VideoDrawParams

interface VideoSource : VideoPlayer {

    interface Listener {

        fun onDecodeParams(params: DecodeParams)

        fun getFormatDrawParams(): FormatDrawParams

        fun onFrameReady(presentationTimeRangeUs: LongRange, outputBufferIndex: Int)

        fun onSeekPerformed(startTimeUs: Long)

        data class FormatDrawParams(
            val drawParams: VideoDrawParams,
            val drawSize: Size
        )
    }
}
