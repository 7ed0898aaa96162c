/*
 * Renders one export run. It turns clip speeds into per-clip frame timestamps, sets up an
 * offscreen EGL context and an effects renderer, collects audio sources, and then renders each
 * clip in order into an encode session. runExport() holds a lock for the run, awaitIdle() waits on
 * that lock, and finishRun() clears the cancel flag and releases the lock when the run ends or
 * aborts. cancel() sets a volatile flag that is checked between steps and stops the clip task in
 * currentTask. Errors in the main phase are held until the GL and encoder objects are released,
 * then rethrown.
 */
package app.export

import android.content.Context
import android.media.MediaFormat
import android.opengl.GLES20
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.util.SparseArray
import android.util.SparseLongArray
import app.android.TimeUtils
import app.audio.decode.CachedSeekExtractor
import app.audio.encode.AudioEncodeData
import app.export3.ExportParams
import app.export3.ExportProgressListener
import gl.EglCore
import gl.EglOffscreenSurface
import gl.GlUtils
import app.mask.video.EffectsDrawer
import app.mask.video.RendererFactory
import app.media.RecordingParams
import app.render.MediaType2
import app.render.Resolutions
import app.slide.BalancedScaler
import app.slide.FileSlide
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.media.VideoPlayerFactory
import effect.text.SyncMode
import effect.timed.SpeedTimedEffect
import effects.util.DurationHelper
import effects.util.FrameTiming
import effects.util.getSourcePositionMs
import effects.util.getTimelineDurationMs
import errors.ExportStoppedException
import errors.MessageException
import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import java.util.Arrays
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock

internal class VideoExporter {
    /**
     * The clip task being exported; processVideos() sets it and cancel() stops and clears it.
     */
    @Volatile
    private var currentTask: ExportTask? = null

    /**
     * Set by cancel() and polled by the export thread between steps; finishRun() resets it.
     */
    @Volatile
    private var cancelled = false

    /**
     * Held for the whole of runExport(); awaitIdle() uses it to wait for a run to end.
     */
    private val lock = ReentrantLock()

    /**
     * Allocates arrays keyed by clip index, with one slot per unit of getPlaybackDuration();
     * speeds start at 1 and times at 0. For example, clips of 3000 and 2000 get arrays of 3000 and
     * 2000 slots, and 5000 is returned.
     */
    private fun prepareSpeedData(
        videos: List<VideoRecordRange>,
        speedData: SparseArray<FloatArray>,
        timesData: SparseArray<LongArray>
    ): Int {
        var speedEffectsCount = 0
        val videoCount = videos.size
        for (i in 0 until videoCount) {
            val video = videos[i]
            val arraysSize = video.getPlaybackDuration().toInt()
            speedEffectsCount += arraysSize
            val speedArray = FloatArray(arraysSize)
            Arrays.fill(speedArray, 1f)
            speedData.put(i, speedArray)
            timesData.put(i, LongArray(arraysSize))
        }
        return speedEffectsCount
    }

    private fun throwIfCancelled() {
        if (cancelled) {
            throw ExportStoppedException()
        }
    }

    /**
     * Resets the cancel flag, so this exporter can run again, and releases the run lock, which
     * lets awaitIdle() return.
     */
    private fun finishRun() {
        cancelled = false
        lock.unlock()
    }

    /**
     * Logs only when params.debugEnabled is set; logTiming reports end minus start, where end
     * defaults to the current elapsedRealtimeNanos().
     */
    object ExportLog {
        private const val TAG = "ExportTask"

        @JvmStatic
        fun logMessage(params: ExportParams, msg: String) {
            if (params.debugEnabled) {
                Log.d(TAG, msg)
            }
        }

        @JvmStatic
        fun logTiming(
            params: ExportParams,
            msg: String,
            start: Long,
            end: Long = SystemClock.elapsedRealtimeNanos()
        ) {
            if (params.debugEnabled) {
                Log.d(TAG, "$msg. Time = " + TimeUtils.formatMs(end - start) + " ms")
            }
        }
    }

    /**
     * Maps each music effect to an audio source placed on the speed-adjusted timeline, cut so that
     * it ends no later than the timeline. For example, a timeline of 10000, a start of 8000 and an
     * effect length of 5000 give min(10000, 13000) - 8000 = 2000.
     */
    private fun buildAudioTracks(
        params: ExportParams, durationHelper: DurationHelper
    ): List<ExportAudioSource> {
        val timelineDuration = params.effects.speedStack.getTimelineDurationMs(
            durationHelper.totalDurationMs()
        )
        return params.musicEffects.map { effect ->
            val timelineStart =
                params.effects.speedStack.getTimelineDurationMs(effect.startOnTimelineMs)
            val duration = min(timelineDuration, timelineStart + effect.normalSpeedEffectDurationMs) - timelineStart
            ExportAudioSource(
                effect.uuid,
                effect.playUri,
                effect.startOnSourceMs,
                duration,
                timelineStart,
                duration,
                effect.volume,
                effect.fadeEffect
            )
        }
    }

    /**
     * Builds one audio source per clip whose source can be read, bounded by its sync samples.
     * durations holds the speed-adjusted clip lengths in microseconds from computeFrameTimes(). A
     * failure inside runCatching, including opening the extractor, drops only that clip. The
     * timeline counters still advance, so later clips keep their positions.
     */
    private fun buildVideoClips(
        context: Context,
        params: ExportParams,
        videos: List<VideoRecordRange>,
        durations: SparseLongArray
    ): List<ExportAudioSource> {
        val result = ArrayList<ExportAudioSource>()
        var startOnTimelineMs = 0L
        var playbackDurationMs = 0L
        videos.forEachIndexed { i, video ->
            val videoDuration = TimeUtils.usToMs(durations[i])
            val clip = runCatching {
                val extractor = CachedSeekExtractor(context, video.contentUri, false)
                try {
                    val rawStart = extractor.nextSyncTime(Long.MIN_VALUE)
                    // rawStart is in microseconds and is rounded up to milliseconds, and the start
                    // never falls before playFromMs. For example, playFromMs 500 and a first sync
                    // at 1234500 us give max(500, 1235) = 1235.
                    val startOnSourceMs =
                        max(video.playFromMs, ceil(rawStart / 1000.0).toLong())
                    // The length is capped both by playToMs and by
                    // previousSyncTime(Long.MAX_VALUE) converted to milliseconds.
                    val duration = min(
                        video.playToMs - startOnSourceMs,
                        TimeUtils.usToMs(extractor.previousSyncTime(Long.MAX_VALUE))
                    )
                    // The offset of the adjusted start inside the clip's range (735 in the example
                    // above). It is mapped through the speed stack together with the summed
                    // playback duration of the earlier clips.
                    val index = startOnSourceMs - video.playFromMs
                    val startOnSourceMsWithSpeed =
                        params.effects.speedStack.getSourcePositionMs(index, playbackDurationMs)
                    ExportAudioSource(
                        video.mediaId,
                        video.contentUri,
                        startOnSourceMs,
                        videoDuration,
                        startOnTimelineMs + startOnSourceMsWithSpeed,
                        duration,
                        params.volumeVideo,
                        FadeEffect.EMPTY,
                    )
                } finally {
                    extractor.close()
                }
            }.getOrNull()
            startOnTimelineMs += videoDuration
            playbackDurationMs += video.getPlaybackDuration()
            if (clip != null) {
                result.add(clip)
            }
        }
        return result
    }

    /**
     * No culling, depth test or blending. The viewport covers params.size rather than the 64 by 64
     * offscreen surface.
     */
    private fun setupGlState(size: Size) {
        GLES20.glDisable(GLES20.GL_CULL_FACE)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glViewport(0, 0, size.width, size.height)
        // Clear to fully transparent
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GlUtils.checkGlError("setupGlState")
    }

    /**
     * Any type other than VIDEO or PICTURE aborts the whole run, because processVideos() calls
     * this before it creates each clip task.
     */
    private fun isVideoMimeType(mimeType: String): Boolean {
        return when (MediaType2.fromMimeType(mimeType)) {
            MediaType2.VIDEO -> true
            MediaType2.PICTURE -> false
            else -> throw MessageException("Unknown file mimetype $mimeType")
        }
    }

    /**
     * Writes speed effects into the speed arrays. Windows are clip indexes, and startTime and
     * endTime are slot positions in the first and last window. endWindow is clamped to the last
     * clip and endTime to that clip's size. For example, windows 0 to 2 with startTime 100 and
     * endTime 50 set clip 0 from slot 100 to its end, clip 2 slots 0 to 49, and all of clip 1.
     * Later effects overwrite earlier ones where they overlap.
     */
    private fun applySpeedCurves(
        speedEffects: List<SpeedTimedEffect>,
        speedData: SparseArray<FloatArray>
    ) {
        for ((_, effect) in speedEffects.withIndex()) {
            val startTime = effect.startTime
            val endTime = effect.endTime
            val startWindow = effect.startWindow
            val endWindow = min(effect.endWindow, speedData.size() - 1)
            val speed = effect.speed
            if (startWindow == endWindow) {
                val window = speedData[startWindow]
                val endTimeOnWindow = min(endTime, window.size)
                for (i in startTime until endTimeOnWindow) {
                    window[i] = speed
                }
            } else {
                val firstWindow = speedData[startWindow]
                val firstWindowSize = firstWindow.size
                for (i in startTime until firstWindowSize) {
                    firstWindow[i] = speed
                }
                val lastWindow = speedData[endWindow]
                val endTimeOnWindow = min(endTime, lastWindow.size)
                for (i in 0 until endTimeOnWindow) {
                    lastWindow[i] = speed
                }
                for (window in startWindow + 1 until endWindow) {
                    val currentWindow = speedData[window]
                    val currentWindowSize = currentWindow.size
                    for (i in 0 until currentWindowSize) {
                        currentWindow[i] = speed
                    }
                }
            }
        }
    }

    /**
     * times[k] is the sum of frameDurationUs(1, speed) over slots 0 to k-1, so times[0] stays 0,
     * and the clip total adds the last slot's duration. For example, with speeds [1, 2, 1], the
     * times are [0, d(1), d(1)+d(2)] and the total is d(1)+d(2)+d(1). Each speed array needs at
     * least one slot, because speedArray[0] is read unconditionally.
     */
    private fun computeFrameTimes(
        videoList: List<VideoRecordRange>,
        speedData: SparseArray<FloatArray>,
        timesData: SparseArray<LongArray>,
        videoDurations: SparseLongArray
    ) {
        val videoCount = videoList.size
        for (i in 0 until videoCount) {
            val frameTimes = timesData[i]
            val speedArray = speedData[i]
            var duration = 0L
            var currentSpeed = speedArray[0]
            var currentFrameIndex = 1
            while (currentFrameIndex < frameTimes.size) {
                duration += FrameTiming.frameDurationUs(1, currentSpeed)
                frameTimes[currentFrameIndex] = duration
                currentSpeed = speedArray[currentFrameIndex]
                currentFrameIndex++
            }
            videoDurations.append(i, duration + FrameTiming.frameDurationUs(1, currentSpeed))
        }
    }

    /**
     * (timeOffset in ms + currentFrameProgress) / totalFrames * 100, rounded. For example, 2000000
     * us, 500 and 5000 give 2500 / 5000 * 100 = 50.
     */
    private fun reportProgress(
        timeOffset: Ref.LongRef,
        totalFrames: Long,
        progressListener: ExportProgressListener,
        currentFrameProgress: Int
    ) {
        progressListener.onProgress(
            ((TimeUtils.usToMs(timeOffset.element) + currentFrameProgress).toFloat() / totalFrames * 100).roundToInt()
        )
    }

    /**
     * Exports the clips one after another. Each task starts at timeOffset, which then grows by
     * that clip's speed-adjusted duration. All video tasks share one single-thread executor, which
     * is shut down whether the loop ends, breaks or throws. A cancel seen at the top of the loop
     * only breaks out, and runExport() then throws through throwIfCancelled().
     */
    private fun processVideos(
        context: Context,
        videoDecoderFactory: VideoPlayerFactory,
        params: ExportParams,
        videoList: List<VideoRecordRange>,
        encodeSession: EncodeSession,
        effects: EffectsDrawer,
        speedData: SparseArray<FloatArray>,
        timesData: SparseArray<LongArray>,
        videoDurations: SparseLongArray,
        decodeFallbackUsed: Boolean,
        progressListener: ExportProgressListener
    ) {
        val timeOffset = Ref.LongRef()
        val executor = Executors.newSingleThreadExecutor()
        // The same playback durations that sized the speed arrays, used as the progress
        // denominator.
        val totalFrames = videoList.sumOf { it.getPlaybackDuration() }

        try {
            for (i in videoList.indices) {
                if (cancelled) {
                    break
                }
                val video = videoList[i]
                // Stored before export starts so that cancel() can stop it mid-clip.
                currentTask = if (isVideoMimeType(video.mimeType)) {
                    VideoExportTask(
                        context,
                        videoDecoderFactory,
                        params,
                        i,
                        timeOffset.element,
                        effects,
                        encodeSession,
                        timesData[i],
                        speedData[i],
                        video,
                        decodeFallbackUsed,
                        executor
                    )
                } else {
                    // Any failure while opening the picture or building its work becomes a
                    // MessageException that names the output file name.
                    try {
                        val pfd = context.contentResolver.openFileDescriptor(video.contentUri, "r")
                        val slide = FileSlide(pfd, params.size)
                        val balancer = BalancedScaler()
                        // Converted to microseconds to match timeOffset, which reportProgress()
                        // converts back with usToMs.
                        val slideDuration = TimeUtils.msToUs(video.getPlaybackDuration())
                        PictureExportWork(
                            params,
                            i,
                            timeOffset.element,
                            slideDuration,
                            effects,
                            encodeSession,
                            timesData[i],
                            speedData[i],
                            slide,
                            balancer
                        )
                    } catch (e : Exception) {
                        throw MessageException("Error make video from picture on " + params.fileName)
                    }
                }

                // The safe call skips the export when cancel() has cleared currentTask since it
                // was set.
                currentTask?.export { currentFrameProgress ->
                    reportProgress(timeOffset, totalFrames, progressListener, currentFrameProgress)
                }

                timeOffset.element += videoDurations[i]
            }
        } finally {
            executor.shutdown()
        }
    }

    /**
     * Runs the export on the calling thread, which owns the EGL context throughout. From the
     * cancel check onward, every exit calls finishRun() before it returns or throws.
     */
    fun runExport(
        context: Context,
        listener: ExportProgressListener,
        videoDecoderFactory: VideoPlayerFactory,
        maskFactory: RendererFactory,
        resultFilePath: String,
        params: ExportParams,
        mediaFormat: MediaFormat?,
        decodeFallbackUsed: Boolean
    ) {

        // Taken before any work, so awaitIdle() blocks until finishRun() runs.
        lock.lock()

        val timeStamp = SystemClock.elapsedRealtimeNanos()

        ExportLog.logMessage(params, " ======= EXPORT START ======= ")

        Log.d(TAG, "Exporting video with resolution = " + params.resolution)

        val durationHelper = DurationHelper()
        durationHelper.setRanges(params.videoRangeList.data)

        val videoList = params.videoRangeList.data

        val timesData: SparseArray<LongArray>
        val speedData: SparseArray<FloatArray> = SparseArray()

        timesData = SparseArray()

        val videoDurations = SparseLongArray()
        prepareSpeedData(videoList, speedData, timesData)

        val startSpeedTime = SystemClock.elapsedRealtimeNanos()
        applySpeedCurves(params.effects.speedStack, speedData)
        computeFrameTimes(videoList, speedData, timesData, videoDurations)
        ExportLog.logTiming(
            params,
            "Preparing speed data",
            startSpeedTime
        )

        // A cancel that arrived during speed preparation stops the run before any GL object
        // exists, so only the lock needs releasing.
        if (cancelled) {
            finishRun()
            throw ExportStoppedException()
        }

        var effects: EffectsDrawer? = null

        val glStartTime = SystemClock.elapsedRealtimeNanos()
        val eglCore = try {
            EglCore(null, 2)
        } catch (e: Throwable) {
            finishRun()
            throw e
        }
        var surface: EglOffscreenSurface? = null
        // The 64 by 64 offscreen surface makes the context current on this thread; the drawing
        // viewport comes from params.size through setupGlState().
        val renderer = try {
            surface = EglOffscreenSurface(eglCore, 64, 64)
            surface.makeCurrent()
            setupGlState(params.size)
            GlUtils.checkGlError("Prepare GL in Export Thread")

            maskFactory.createRenderer(
                params.size.width,
                params.size.height,
                SyncMode.SYNCHRONOUS
            )
        } catch (e: Throwable) {
            // The surface, if created, and then the core are released before the lock.
            surface?.release()
            eglCore.release()
            finishRun()
            throw e
        }

        var encodeSession: EncodeSession? = null
        // From here on, any Throwable is stored rather than thrown, so the cleanup below runs for
        // every outcome.
        var throwable: Throwable? = null
        try {
            effects = EffectsDrawer.create(
                renderer,
                durationHelper::getTotalPosition,
                params.effects.visualStack,
                params.size.width,
                params.size.height,
                true
            )
            ExportLog.logTiming(params, "Init GL + EffectsDrawer", glStartTime)
            throwIfCancelled()

            val audioFactory: AudioExportFactory
            val encodeStartTime = SystemClock.elapsedRealtimeNanos()
            val useHevcForAudio = params.resolution == Resolutions.UnspecifiedResolution
            // Clip audio uses the speed-adjusted durations, so this must come after
            // computeFrameTimes().
            val videoSources = buildVideoClips(context, params, videoList, videoDurations)
            val audioSources = buildAudioTracks(params, durationHelper)

            audioFactory = AudioExportFactory(
                context,
                audioSources,
                videoSources,
                params.effects.speedStack
            )

            // The extra audio file is attached only when at least one music or clip source exists.
            val audioFiles: AudioEncodeData =
                if ((audioSources + videoSources).isNotEmpty()) {
                    AudioEncodeData.Companion.ofExtraAudio(
                        params.extraAudioFile,
                    )
                } else {
                    AudioEncodeData.Companion.empty()
                }

            // A supplied mediaFormat is used as is. With null, the format is derived from the
            // output size, the highest range speed, and useHevcForAudio, which is true only for an
            // unspecified resolution. maxOf requires at least one range.
            encodeSession = EncodeSession(
                resultFilePath,
                audioFactory,
                audioFiles,
                eglCore,
                mediaFormat
                    ?: RecordingParams.createPreferredVideoFormat(
                        params.size,
                        params.videoRangeList.data.maxOf { it.speed },
                        useHevcForAudio
                    ),
                params
            )
            ExportLog.logTiming(params, "Init encoding", encodeStartTime)
            throwIfCancelled()
            ExportLog.logTiming(params, "Preparing", timeStamp)

            throwIfCancelled()

            val processVideoTimeStamp = SystemClock.elapsedRealtimeNanos()

            processVideos(
                context,
                videoDecoderFactory,
                params,
                videoList,
                encodeSession,
                effects,
                speedData,
                timesData,
                videoDurations,
                decodeFallbackUsed,
                listener
            )
            // Catches a cancel that arrived during the last clip or that made processVideos()
            // break early.
            throwIfCancelled()
            ExportLog.logTiming(
                params,
                "Processing",
                processVideoTimeStamp
            )
        } catch (throwable2: Throwable) {
            throwable = throwable2
        }

        // GL-backed objects are released while eglCore is still alive, and the surface is released
        // before its core.
        val prepareFinishTimeStamp = SystemClock.elapsedRealtimeNanos()
        // encodeSession and effects are still null when the failure came before they were created.
        encodeSession?.release()
        effects?.release()
        renderer.release()
        surface?.release()
        eglCore.release()
        ExportLog.logTiming(
            params,
            "Clearing",
            prepareFinishTimeStamp
        )

        ExportLog.logTiming(
            params,
            "Done for Video (${params.size}) with duration ${durationHelper.totalDurationMs()} ms",
            timeStamp
        )
        ExportLog.logMessage(params, " ======= EXPORT DONE ======= ")

        // Released only after cleanup, so awaitIdle() returns once the GL objects are gone.
        finishRun()

        // The error stored from the main phase is rethrown here; a successful run returns
        // normally.
        throwable?.let { throw it }
    }

    /**
     * The flag is not reset here. Steps not yet reached see it through throwIfCancelled() or the
     * loop check, and finishRun() clears it.
     */
    fun cancel() {
        cancelled = true
        currentTask?.stop()
        currentTask = null
    }

    /**
     * Waits only when a run currently holds the lock, until that run releases it when it
     * finishes.
     */
    fun awaitIdle() {
        if (lock.isLocked) {
            // Acquiring and releasing the lock at once blocks until the running export calls
            // finishRun(). Being reentrant, the lock lets the thread that already holds it pass
            // straight through.
            lock.withLock {
            }
        }
    }

    companion object {
        private const val TAG = "ExportTask"
    }
}
