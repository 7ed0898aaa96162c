/*
 * Decodes one video range and feeds its frames, one at a time, into the export pipeline. The
 * decoder worker runs on the executor and hands DecoderEvents to FrameCallback, which puts them on
 * a queue; exportFrames takes them on the calling thread. Buffer events are uploaded into three
 * YUV textures, and texture events are latched from a SurfaceTexture. Frames inside the range are
 * kept in savedDecodedData for drawFrame and passed to processFrame. A frame past the end, an
 * error or stop2 stops the worker through drainQueue, and the loop ends on an end-of-stream or
 * error event.
 */
package app.export

import android.content.Context
import android.opengl.GLES30
import android.os.SystemClock
import android.util.Log
import android.util.Size
import app.android.TimeUtils
import app.audio.decode.DecoderEvent
import app.audio.decode.VideoDecoderWorker
import app.export3.ExportParams
import gl.GlUtils
import gl.GlViewport
import app.mask.video.EffectsDrawer
import com.fenriro.sdk.ve.domain.TimeBundle
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.media.DecodeParams
import app.export.VideoExporter.ExportLog
import com.fenriro.sdk.ve.media.CallbackEvent
import com.fenriro.sdk.ve.media.MediaEvent
import com.fenriro.sdk.ve.media.SurfaceEvent
import com.fenriro.sdk.ve.media.TextureUploader
import com.fenriro.sdk.ve.media.VideoPlayerFactory
import errors.CauseWrapperException
import errors.EncodingException
import java.util.concurrent.BlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue

internal class VideoExportTask(
        context: Context,
        videoDecoderFactory: VideoPlayerFactory,
        params: ExportParams,
        index: Int,
        timeOffsetNs: Long,
        effects: EffectsDrawer,
        encoding: EncodeSession,
        timesData: LongArray,
        speedData: FloatArray,
        private val videoRange: VideoRecordRange,
        useFallbackDecoder: Boolean,
        private val executor: Executor
) : ExportTask(params, index, timeOffsetNs, effects, encoding, timesData, speedData) {

    /**
     * Assigned by FrameCallback.onOutputSelected, which must run before any onEvent or take;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var queue: BlockingQueue<DecoderEvent>
    /**
     * Written by onError and read by the export loop; volatile makes the write visible to the
     * loop's thread.
     */
    @Volatile
    private var encodeFailed = false
    /**
     * Three GL texture names for the YUV planes; all zero means none are allocated yet.
     */
    private val yuvTextures = IntArray(3)

    /**
     * Last event inside the range; drawFrame reads it, so drawing before the first in-range frame
     * throws.
     */
    private lateinit var savedDecodedData: DecoderEvent

    private val frameCallback = FrameCallback(useFallbackDecoder, this)
    private val worker = VideoDecoderWorker(
            context,
            videoDecoderFactory,
            { ExportLock() },
            Size(ScreenSize.width(), ScreenSize.height()),
            videoRange,
            frameCallback,
            null
    )

    /**
     * Decoding is stopped at once, but the failure surfaces only when the loop reaches end of
     * stream and throws EncodingException.
     */
    override fun onError(exception: Throwable) {
        Log.w("ExportTask", "Failed to encode video frame", exception)
        encodeFailed = true
        drainQueue()
    }

    override fun exportFrames(listener: ExportTask.FrameCallback) {
        // Decoding runs on the executor while this thread blocks on the queue, so the two proceed
        // in lockstep.
        executor.execute {
            worker.decode()
        }

        try {
            val loopTimeStart = SystemClock.elapsedRealtimeNanos()
            while (true) {
                when (val decodedData = queue.take()) {
                    is DecoderEvent.BufferEvent -> {
                        handleFrameData(decodedData, listener)
                    }

                    is DecoderEvent.TextureEvent -> {
                        handleSurfaceTexture(decodedData, listener)
                    }

                    is DecoderEvent.ErrorEvent -> {
                        clearYuvTextures()
                        // The decoder's exception is wrapped and rethrown, and the finally block
                        // still disposes the worker.
                        throw CauseWrapperException(decodedData.exception)
                    }

                    is DecoderEvent.EndOfStreamEvent -> {
                        clearYuvTextures()

                        if (encodeFailed) {
                            throw EncodingException()
                        }

                        val loopTimeEnd = SystemClock.elapsedRealtimeNanos()
                        logProcessingStats(loopTimeStart, loopTimeEnd)
                        return
                    }

                    else -> Unit
                }
            }
        } finally {
            // If dispose hands back surface resources, they are released here on every exit path,
            // normal or thrown.
            worker.dispose()?.also {
                it.surface.release()
                it.surfaceTexture.release()
                GlUtils.deleteTexture(it.texture)
            }
        }
    }

    private fun handleFrameData(decodedData: DecoderEvent.BufferEvent, listener: ExportTask.FrameCallback) {
        // The textures are allocated lazily, on the first buffer event or after clearYuvTextures
        // zeroes them.
        if (yuvTextures.all { it == 0 }) {
            applyDecodeParams(decodedData.params)
        }

        // The upload runs before the range check, so frames that are skipped are still uploaded.
        TextureUploader.uploadFrame(decodedData.params, yuvTextures, decodedData.data)

        // Example: 2,500,000 µs becomes 2,500,000,000 ns, compared against the range bounds
        // converted from ms.
        val decodedPtsNs = TimeUtils.usToNs(decodedData.presentationTimeUs)

        // Frames past the end of the range stop decoding, frames before its start are skipped
        when {
            decodedPtsNs > TimeUtils.msToNs(videoRange.playToMs) -> {
                Log.d("ExportTask", "Request stop from handleFrameData")
                drainQueue()
                return
            }

            decodedPtsNs < TimeUtils.msToNs(videoRange.playFromMs) -> {
            }

            else -> {
                // With playFromMs = 1000 and a pts of 2.5 s, sourceTimeNs is 1,500,000,000, the
                // time from the range start.
                val sourceTimeNs = decodedPtsNs - TimeUtils.msToNs(videoRange.playFromMs)
                savedDecodedData = decodedData
                // The listener gets the absolute decoded time in ms, not the offset from the range
                // start.
                listener.onFrame(TimeUtils.nanosToMillis(decodedPtsNs))
                processFrame(sourceTimeNs)
            }
        }

        // The event's dataIndex goes back to the worker once the frame is handled; drainQueue
        // makes the same call for buffer events it discards.
        worker.setPlaybackRate(decodedData.dataIndex)
    }

    private fun handleSurfaceTexture(decodedData: DecoderEvent.TextureEvent, listener: ExportTask.FrameCallback) {
        // updateTexImage latches the decoded image first, and unlocking then lets the worker
        // render the next frame into the surface.
        decodedData.surface.updateTexImage()
        decodedData.lock.unlock()
        // The SurfaceTexture timestamp is already in ns, so no conversion is needed, unlike the
        // buffer path.
        val surfacePtsNs = decodedData.surface.timestamp

        when {
            surfacePtsNs > TimeUtils.msToNs(videoRange.playToMs) -> {
                Log.d("ExportTask", "Request stop from handleSurfaceTexture")
                drainQueue()
                return
            }

            surfacePtsNs < TimeUtils.msToNs(videoRange.playFromMs) -> {

            }

            else -> {
                val sourceTimeNs = surfacePtsNs - TimeUtils.msToNs(videoRange.playFromMs)
                savedDecodedData = decodedData
                listener.onFrame(TimeUtils.nanosToMillis(surfacePtsNs))
                processFrame(sourceTimeNs)
            }
        }
    }

    override fun drawFrame(drawer: EffectsDrawer, alpha: Float, timeBundle: TimeBundle, viewport: GlViewport) {
        // The draw path follows the type of the saved event; the buffer path reads yuvTextures as
        // last uploaded.
        when (val saved = savedDecodedData) {
            is DecoderEvent.BufferEvent -> {
                drawer.drawFromBuffer(alpha, saved.params, yuvTextures, saved.data, timeBundle, viewport, 0, false)
            }

            is DecoderEvent.TextureEvent -> {
                drawer.drawFromTexture(alpha, saved.texName, timeBundle, viewport, saved.params, 0, false)
            }

            else -> Unit
        }


    }

    /**
     * Stopping from outside works the same as reaching the end of the range.
     */
    override fun stop2() {
        Log.d("ExportTask", "VideoExportWork stop()")
        drainQueue()
    }

    private fun applyDecodeParams(decodeParams: DecodeParams) {
        // Old textures are deleted before the new ones are allocated, so a change in decode params
        // does not leak names.
        GlUtils.deleteTextures(yuvTextures)
        TextureUploader.allocateTextures(decodeParams, yuvTextures)
    }

    private fun logProcessingStats(start: Long, end: Long) {
        // Example: 3,000,000,000 ns over 90 frames gives 33,333,333 ns per frame.
        val avgTimePerFrameNs = (end - start) / frameCount
        val avgTimePerFrame = TimeUtils.nsToMsString(avgTimePerFrameNs)
        ExportLog.logTiming(
                source,
                "Processing Video File with $frameCount frames done. AVG = $avgTimePerFrame ms per frame ms per frame",
                start,
                end
        )
    }

    private fun clearYuvTextures() {
        // The names stay in the array after deletion.
        GLES30.glDeleteTextures(yuvTextures.size, yuvTextures, 0)
        GlUtils.checkGlError("Clear YUV Textures")
    }

    // Gives back decoder buffers and unlocks surfaces held by pending events, other events stay queued
    private fun drainQueue() {
        Log.d("ExportTask", "requestStop")
        worker.stop()

        val list = mutableListOf<DecoderEvent>()
        queue.drainTo(list)
        list.forEach { data ->
            when(data) {
                is DecoderEvent.BufferEvent -> {
                    worker.setPlaybackRate(data.dataIndex)
                }
                is DecoderEvent.TextureEvent -> {
                    data.lock.unlock()
                }
                else -> queue.put(data)
            }
        }
    }

    private class FrameCallback(
            private val useFallbackDecoder: Boolean,
            private val exportTask: VideoExportTask
    ) : VideoDecoderWorker.WorkerCallback {

        /**
         * Surface output is requested unless the fallback decoder is used, in which case frames
         * arrive as buffers.
         */
        override fun useSurfaceOutput() = !useFallbackDecoder

        override fun onEvent(worker: VideoDecoderWorker, data: DecoderEvent?) {
            // Null events are dropped, and put can block the worker while the queue is full.
            exportTask.queue.put(data ?: return)
        }

        /**
         * A surface output gets a queue of one, so put blocks the worker until the previous event is
         * taken. A callback output is unbounded.
         */
        override fun onOutputSelected(selectedOutput: MediaEvent) {
            exportTask.queue = when(selectedOutput) {
                is CallbackEvent -> LinkedBlockingQueue()
                is SurfaceEvent -> LinkedBlockingQueue(1)
            }
        }
    }
}
