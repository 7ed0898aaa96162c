package app.pip

import app.audio.encode.AudioSource
import app.audio.encode.BufferSink
import app.pip2.PipParamType

/**
 * One picture of a picture-in-picture layout: the camera or a played video. It hands out its current
 * frame to draw and, while recording, writes its sound into the recording's buffer sink.
 */
interface PictureInPictureSource {
    fun isReady(): Boolean

    fun getDrawData(timeUs: Long): PictureInPictureDrawData

    /** [bufferSink] is null when the recording has no audio track. */
    fun start(bufferSink: BufferSink?, presentationTimeUs: Long)

    fun onFrameRendered()

    fun seekTo(timeUs: Long)

    fun stop()

    /** The source's sound in a recording, or null when it has none. */
    fun getAudioSource(): AudioSource?

    fun getType(): PipParamType

    fun init()

    fun pause()

    fun release()

    fun setParams(params: List<PictureInPictureSourceParams>)
}
