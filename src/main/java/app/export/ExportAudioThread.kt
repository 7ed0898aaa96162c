/*
 * Runs the audio mixing for an export on its own thread and pushes every mixed sample into the
 * encoder sink.
 */
package app.export

import android.content.Context
import android.os.ParcelUuid
import app.android.toMicros
import app.audio.encode.AudioEncoder
import app.audio.encode.BufferSink
import app.timeline.TimelineEffect
import com.fenriro.sdk.ve.media.AudioChain
import com.fenriro.sdk.ve.media.AudioMixer

class ExportAudioThread(
    context: Context,
    audios: List<TimelineEffect>,
    private val encoder: AudioEncoder.Sink,
    private val listener: AudioEncoder.Listener,
    private val audioFormatters: Map<ParcelUuid, AudioChain>,
) : Thread("ExportAudioThread"), AudioEncoder {

    /**
     * No input sink is exposed; samples reach the encoder only through the mixer callback.
     */
    override fun getSource(): BufferSink? = null

    /**
     * The mixer is created on first use by run() or cancel(), on whichever thread calls first.
     */
    private val exporterLazy = lazy {
        AudioMixer(
            context,
            audios,
            { sample ->
                sample.buffer.rewind()
                // The sample's timestamp is converted to microseconds, and the sample is released
                // right after it is written.
                encoder.writeFrame(sample.buffer, sample.timestamp.toDouble().toMicros())
                sample.release()
            },
            audioFormatters,
        )
    }

    override fun cancel() {
        exporterLazy.value.cancel()
    }

    /**
     * finish() blocks this thread until mixing stops.
     */
    override fun run() {
        exporterLazy.value.finish()
        // The end of stream is signalled after finish() returns, including after a cancel.
        encoder.signalEnd()
        listener.onComplete()
    }
}
