/*
 * Pairs a decoder event with its worker, so the message handler can queue, cancel and defer it per
 * worker; draw-frame messages also carry an initial presentation time in microseconds.
 */
package app.video.decode

import app.audio.decode.DecoderEvent
import app.audio.decode.VideoDecoderWorker

sealed class WorkerMessage {
    abstract val worker: VideoDecoderWorker
    abstract val data: DecoderEvent

    data class SendDecodedData(override val worker: VideoDecoderWorker, override val data: DecoderEvent) : WorkerMessage()
    data class SendDrawFrame(
        override val worker: VideoDecoderWorker,
        override val data: DecoderEvent,
        val initialPresentationTimeUs: Long,
    ) : WorkerMessage()
}
