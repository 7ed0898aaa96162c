package encoding

import android.media.MediaFormat
import android.util.Size
import android.view.Surface
import app.audio.encode.AudioEncodeData
import app.audio.encode.BufferSink
import app.audio.encode.EncoderFactory
import app.audio.encode.MediaEncoder
import app.audio.encode.RecordingHandler
import app.sync.EncoderCallback
import app.sync.TimelineMapper
import com.fenriro.android.sdk.camera.ExportPreview

/**
 * The encoders of one recorded clip, over [MediaEncoder]: video drawn into [inputSurface], audio
 * from the sources of [audioData]. Order: prepare, start, finish after each frame, stop.
 * [preview] is the session's start callback, which the session itself calls once started.
 */
class Recorder(
    @Suppress("UNUSED_PARAMETER") preview: ExportPreview?,
    private val handler: RecordingHandler,
    private val encoderFactory: EncoderFactory,
    private val outputPath: String,
    private val audioData: AudioEncodeData,
    private val gate: EncoderCallback?,
    /** Decides which frames are kept, in recording time; null keeps every frame. */
    val timelineMapper: TimelineMapper?,
    private val timeScale: Float,
    private val videoFormat: MediaFormat?,
    private val size: Size,
) {
    private lateinit var encoder: MediaEncoder

    /** System.nanoTime when the recording was prepared; frame times are measured from it. */
    var startTime: Long = 0L
        private set

    val inputSurface: Surface get() = encoder.inputSurface

    /** Where picture-in-picture sources write their sound, or null when the clip has no audio track. */
    val result: BufferSink? get() = encoder.audioSink

    fun prepare() {
        startTime = System.nanoTime()
        encoder = MediaEncoder(null, handler, encoderFactory, outputPath, audioData, gate, startTime, timeScale, videoFormat, size)
        encoder.prepare()
    }

    fun start() = encoder.start()

    /** Writes out what the codec has encoded of the frames drawn so far. */
    fun finish() = encoder.drain()

    /** Ends the input, waits until the file is written (the handler then gets its info) and frees the codecs. */
    fun stop() {
        try {
            encoder.finishInput()
            encoder.stop()
        } finally {
            encoder.release()
        }
    }
}
