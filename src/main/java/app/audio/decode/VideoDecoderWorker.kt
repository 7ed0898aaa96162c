/*
 * Wraps one decoder for a single video range and passes its output to a WorkerCallback. At
 * construction the callback picks the output: an external GL texture behind a Surface, or
 * ByteBuffer frames. Frames, seeks, end of stream and errors all reach the caller through
 * WorkerCallback.onEvent. The decode() call blocks while the decoder plays, and stop() and
 * seekTo() steer it from other threads. Once the worker is done, dispose() detaches it and hands
 * back the surface resources, which the caller must release.
 */
package app.audio.decode

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.util.Log
import android.util.Size
import android.view.Surface
import app.android.toMicros
import gl.GlUtils
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.media.CallbackEvent
import com.fenriro.sdk.ve.media.DecodeParams
import com.fenriro.sdk.ve.media.MediaEvent
import com.fenriro.sdk.ve.media.SurfaceEvent
import com.fenriro.sdk.ve.media.VideoPlayer
import com.fenriro.sdk.ve.media.VideoPlayerFactory
import com.fenriro.sdk.ve.media.VideoSource
import java.io.IOException
import java.nio.ByteBuffer

class VideoDecoderWorker(context: Context,
                         videoDecoderFactory: VideoPlayerFactory,
                         private val surfaceLockFactory: () -> SurfaceEvent.SurfaceLock,
                         drawSize: Size,
                         videoRange: VideoRecordRange,
                         val callback: WorkerCallback,
                         drawThreadHandler: Handler?) {
    /**
     * Each worker takes its id from the shared counter, so ids are unique per process and the
     * first worker gets 1.
     */
    private val workerId: Int =
        workerIdCounter.incrementAndGet()

    /**
     * Volatile because updateRange may replace the range while other threads read it.
     */
    @Volatile
    var videoRange: VideoRecordRange = videoRange
        private set

    /**
     * Written by DecodeCallback.onFrameReady, and stays EMPTY until the decoder reports its first
     * frame range.
     */
    @Volatile
    var trimRange: LongRange = LongRange.EMPTY
        private set

    // set when the decoder reports its decode params
    private lateinit var decodeParams: DecodeParams

    /**
     * Set only by createSurfaceOutput, so it stays null for buffer output and goes back to null
     * after dispose.
     */
    private var resources: ResourcesToClear? = null

    /**
     * Set by stop and cleared at the start of each decode; this class never reads it itself.
     */
    @Volatile
    var stopRequested = false
        private set

    /**
     * Holds the last value passed to seekTo; the initial seek in init bypasses it, so it reads 0
     * until then.
     */
    @Volatile
    var seekPositionUs: Long = 0
        private set

    private val decoder: VideoSource

    init {
        // The listener keeps the constructor's range, so onDecodeParams and getFormatDrawParams
        // use that range even after updateRange.
        val listener = DecodeCallback(
            videoRange,
            drawSize,
            this
        )

        // The output must exist before the factory call below, because the decoder is built around
        // it; the callback learns the choice before any decoder exists.
        val selectedOutput = selectOutput(drawThreadHandler)
        callback.onOutputSelected(selectedOutput)
        Log.d(TAG, "Select output: $selectedOutput")

        decoder = videoDecoderFactory.create(
            context = context,
            sourceUri = videoRange.contentUri,
            output = selectedOutput,
            formatListener = listener
        )

        // Starts at the range's play start converted to micros, e.g. 2500 ms gives 2_500_000 µs.
        decoder.seekTo(
            position = videoRange.playFromMs.toMicros()
        )
    }

    val id: Int
        get() = workerId

    private fun selectOutput(drawThreadHandler: Handler?): MediaEvent {
        val output: MediaEvent = if (callback.useSurfaceOutput()) {
            createSurfaceOutput(drawThreadHandler)
        } else {
            createBufferOutput()
        }
        return output
    }

    /**
     * Each decoded buffer is wrapped in a BufferEvent and handed on with the same ByteBuffer and
     * index; nothing is copied here.
     */
    private fun createBufferOutput(): CallbackEvent {
        val transformerCallback: CallbackEvent.DecodeCallback =
            object : CallbackEvent.DecodeCallback {
                @Override
                override fun onFrameDecoded(
                    params: DecodeParams,
                    dataIndex: Int,
                    data: ByteBuffer,
                    presentationTimeUs: Long,
                    flags: Int
                ) {
                    callback.onEvent(
                        this@VideoDecoderWorker,
                        DecoderEvent.BufferEvent(
                            params = params,
                            dataIndex = dataIndex,
                            data = data,
                            presentationTimeUs = presentationTimeUs,
                            flags = flags
                        )
                    )
                }
            }

        val output: CallbackEvent =
            CallbackEvent(transformerCallback)
        return output
    }

    /**
     * Builds an external texture, a SurfaceTexture over it and a Surface for the decoder to render
     * into. The lock and timestamp holder are shared with the decoder through the returned
     * SurfaceEvent.
     */
    private fun createSurfaceOutput(drawThreadHandler: Handler?): SurfaceEvent {


        val textureId = GlUtils.createExternalTexture()
        val surfaceTexture = SurfaceTexture(textureId)
        val surfaceLock = surfaceLockFactory()
        val frameSink = SurfaceEvent.TimestampHolder()

        // The listener runs on drawThreadHandler; the texture image is latched here only when a
        // handler was given.
        surfaceTexture.setOnFrameAvailableListener({ surfaceTexture ->
            if (drawThreadHandler != null) {
                surfaceTexture.updateTexImage()
            }
            // The timestamp comes from the holder handed to the decoder output, not from the
            // SurfaceTexture. decodeParams must have been reported by now, or the lateinit read
            // throws.
            val timestampUs = frameSink.timestamp
            callback.onEvent(
                this@VideoDecoderWorker,
                DecoderEvent.TextureEvent(
                    texName = textureId,
                    surface = surfaceTexture,
                    lock = surfaceLock,
                    presentationTimeUs = timestampUs,
                    params = decodeParams
                )
            )
            // The lock is taken only after the event has been handed on; dispose unlocks it.
            surfaceLock.lock()

        }, drawThreadHandler)

        val decoderSurface = Surface(surfaceTexture)

        // Kept so dispose can detach the listener and give these objects back to the caller.
        this.resources =
            ResourcesToClear(
                texture = textureId,
                surfaceTexture = surfaceTexture,
                surfaceLock = surfaceLock,
                surface = decoderSurface
            )
        return SurfaceEvent(decoderSurface, surfaceLock, frameSink)
    }

    /**
     * Blocks until play returns. FINISHED becomes EndOfStreamEvent, and any other state becomes an
     * ErrorEvent wrapping an IOException.
     */
    fun decode() {
        stopRequested = false
        Log.d(TAG, "Start decoding $workerId")
        val playState = decoder.play()
        Log.d(TAG, "Finish decoding $workerId - $playState")
        val event: DecoderEvent = if (playState == VideoPlayer.PlayState.FINISHED) {
            DecoderEvent.EndOfStreamEvent
        } else {
            DecoderEvent.ErrorEvent(IOException("Cant decode"))
        }
        callback.onEvent(this, event)
    }

    /**
     * Equality rests only on the counter id, consistent with hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is VideoDecoderWorker) {
            return false
        }
        return other.id == workerId
    }

    /**
     * Clearing resources before use means a second call returns null and does not unlock again.
     * Detaching the listener stops further texture events. The texture and surfaces are returned
     * unreleased for the caller to free.
     */
    fun dispose(): ResourcesToClear? {
        Log.d(TAG, "Dispose $workerId")
        val h = resources
        resources = null
        h?.surfaceTexture?.setOnFrameAvailableListener(null)
        h?.surfaceLock?.unlock()
        decoder.clear()

        return h
    }

    @Override
    override fun hashCode(): Int {
        return workerId
    }

    fun setPlaybackRate(rate: Int) {
        // VideoPlayer.setVolume gives the output buffer with this index back to the decoder.
        decoder.setVolume(rate)
    }

    fun stop() {
        Log.d(TAG, "Stop requested $workerId")

        // The flag is set before the decoder is touched.
        stopRequested = true
        // VideoPlayer.prepare stops a running decode.
        decoder.prepare()
    }

    /**
     * The decoder reports when the seek is done through onSeekPerformed, which arrives as a
     * SeekEvent.
     */
    fun seekTo(positionUs: Long) {
        decoder.seekTo(positionUs)
        seekPositionUs = positionUs
    }

    fun updateRange(newRange: VideoRecordRange) {
        videoRange = newRange
        // If params have not arrived yet, nothing is patched, and onDecodeParams later applies the
        // constructor's range rather than this one.
        if (::decodeParams.isInitialized) {
            decodeParams.rotation = videoRange.rotation.angle
            decodeParams.drawParams = videoRange.getDrawParams()
        }
    }

    @Override
    override fun toString(): String {
        return "DecoderWorker(id=$workerId)"
    }

    /**
     * Receives the worker's output selection and decoder events.
     *
     * When [useSurfaceOutput] returns true, frames are decoded to a Surface backed by a texture.
     * When it returns false, frames are delivered as ByteBuffer.
     */
    interface WorkerCallback {
        /**
         *
         * @return false if buffer output is needed
         */
        fun useSurfaceOutput(): Boolean
        fun onOutputSelected(selectedOutput: MediaEvent) {}
        /**
         * The event parameter is nullable, so implementations must handle null.
         */
        fun onEvent(worker: VideoDecoderWorker, event: DecoderEvent?)
    }

    private class DecodeCallback(
        private val range: VideoRecordRange,
        private val size: Size,
        private val worker: VideoDecoderWorker
    ) : VideoSource.Listener {
        @Override
        override fun onFrameReady(rangeUs: LongRange, index: Int) {
            worker.trimRange = rangeUs
        }

        @Override
        override fun onDecodeParams(params: DecodeParams) {
            // Rotation and draw params are overwritten on every report from the range this
            // listener was built with.
            worker.decodeParams = params
            worker.decodeParams.rotation = range.rotation.angle
            worker.decodeParams.drawParams = range.getDrawParams()
        }

        @Override
        override fun getFormatDrawParams(): VideoSource.Listener.FormatDrawParams  {
            // Pairs the range's draw params with the drawSize given to the worker.
            return VideoSource.Listener.FormatDrawParams(range.getDrawParams(), size)
        }

        @Override
        override fun onSeekPerformed(positionUs: Long) {
            worker.callback.onEvent(worker, DecoderEvent.SeekEvent(positionUs))
        }
    }

    companion object {
        private const val TAG = "VideoDecoderWorker"
    }

    /**
     * Returned by dispose; the caller owns releasing the texture, SurfaceTexture and Surface.
     */
    data class ResourcesToClear(
        val texture: Int,
        val surfaceTexture: SurfaceTexture,
        val surfaceLock: SurfaceEvent.SurfaceLock,
        val surface: Surface
    )

}
