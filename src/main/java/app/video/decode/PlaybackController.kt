/*
 * Drives video playback across a list of ranges, using decoder workers matched to those ranges by
 * mediaId, and switches the current worker when a range ends or a seek lands. Worker events arrive
 * through the worker callback as SendDecodedData messages on the handler. dispatch sends them to
 * handleCurrentMessage, which turns a decoded timestamp into a scheduled SendDrawFrame.
 * presentFrame then uploads or wraps the frame and queues it to the frame listener. pendingTimeUs
 * and clockUs form the shared timing baseline that seeks, pauses and speed adjust. Discarded
 * workers still in the pool are stopped first and released only when their end-of-stream or error
 * comes back, which is also when a pending release callback runs.
 */
package app.video.decode

import android.content.Context
import android.opengl.GLES30
import android.util.Size
import app.android.msToUs
import app.android.usToMs
import app.audio.decode.DecoderEvent
import app.audio.decode.VideoDecoderWorker
import app.player.FrameSource
import app.timeline2.Clock
import com.fenriro.sdk.ve.domain.TimeBundle
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.media.DecodeParams
import com.fenriro.sdk.ve.media.TextureUploader
import com.fenriro.sdk.ve.media.VideoPlayerFactory
import gl.GlUtils
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.properties.Delegates
import playback.sync.VideoSync
import video2.PlaybackState
import video2.PlayerEvent

/**
 * Coordinates decoder worker lifecycle and playback timing.
 */
class PlaybackController(
    private val context: Context,
    private val frameListener: FrameSource,
    private var drawSize: Size,
    private val videoDecoderFactory: VideoPlayerFactory,
    private val sync: VideoSync,
) {

    // ==== Types ====

    fun interface PlaybackListener {
        fun onEvent(event: PlayerEvent)
    }

    companion object

    private var listener: PlaybackListener? = null

    private var ranges: List<VideoRecordRange> = emptyList()
    /**
     * Changing the index activates that worker in the pool, and an index with no worker is
     * ignored. It is written through setCurrentDecoderIndex.
     */
    private var currentDecoderIndex: Int by Delegates.observable(0) { _, oldValue, newValue ->
        val decoder = workers.getOrNull(newValue) ?: return@observable
        workerPool.activate(decoder.id)
    }

    /**
     * -1 means there is no timing baseline: the next decoded or presented frame sets it to its
     * media time and resets clockUs to Clock.now(). Seeks, range changes and worker recreation
     * reset it, so timing restarts from the new frame.
     */
    private var pendingTimeUs = -1L
    /**
     * Scheduled presentation time of the newest frame. Each frame adds its media delta divided by
     * speed, and resuming adds the paused span.
     */
    private var clockUs = 0L
    private var rangeIndex = 0
    /**
     * Holds milliseconds despite its suffix, taken from the last presented frame. setRanges seeks
     * back to it when the current worker survives.
     */
    private var lastTimeUs = 0L
    /**
     * Target of an in-flight seek on the current worker, or -1 when there is none. While it is
     * set, resolveTimeUs drops every frame of the current worker until the matching SeekEvent
     * clears it.
     */
    private var seekUs = -1L
    private var speed = 1f
    /**
     * Start of the current pause, or 0 while playing. setPlaying(true) adds the time elapsed since
     * then to clockUs.
     */
    private var resumeClockUs = Clock.now()
    private var playing = false
    private var looping = false
    private var seeking = false
    /**
     * Lets one draw through while paused, so a seek shows its target frame. presentFrame clears
     * it.
     */
    private var needsFrame = true
    private var lastFrame: FrameSource.Frame? = null
    private var onReleased: (() -> Unit)? = null

    /**
     * Each worker's three texture ids for YUV buffer frames. They are allocated lazily in
     * buildYuvFrame and deleted in releaseWorker.
     */
    private val surfaceLocks = mutableMapOf<VideoDecoderWorker, IntArray>()
    private val handler = PlayerMessageHandler(WeakReference(this))
    private val workerPool = DecoderThreadPool(3)
    private val workers = mutableListOf<VideoDecoderWorker>()
    /**
     * Workers that were in the pool when a seek switched ranges. They are stopped, and the seek
     * waits for their end-of-stream before prefetching again.
     */
    private var releasingWorkers = emptyList<VideoDecoderWorker>()
    /**
     * Discarded workers still in the pool. Each is released when its end-of-stream or error
     * arrives, and release completes once this list is empty.
     */
    private var activeWorkers = emptyList<VideoDecoderWorker>()

    // ==== Prefetching ====

    private fun prefetchWorkers() {
        if (workers.isEmpty()) return

        // Submits the current worker and the next two, wrapping around. With fewer than three
        // workers the same worker is submitted more than once: 2 workers with current 1 gives 1,
        // 0, 1.
        repeat(3) {
            val workerIndex = (currentDecoderIndex + it) % workers.size
            val worker = workers.getOrNull(workerIndex) ?: return@repeat
            workerPool.submitWorker(workers[currentDecoderIndex].id, worker)
        }
    }

    // ==== Public Interface ====

    fun setDrawSize(value: Size) {
        drawSize = value
        // Only the last presented frame's params change here; later frames get the size in
        // applyRangeParams.
        lastFrame?.params?.setViewSize(value)
    }

    @JvmName("updateListener")
    fun setListener(listener: PlaybackListener?) {
        this.listener = listener
    }

    fun setPlaying(value: Boolean) {
        if (playing == value) return

        playing = value

        if (value) {
            // Example: paused at Clock.now() 10_000 and resumed at 12_500, clockUs grows by 2_500
            // so pending draws keep their spacing. A zero clockUs means no frame has been timed
            // yet, so nothing is added.
            val pauseTime = if (resumeClockUs != 0L && clockUs != 0L) Clock.now() - resumeClockUs else 0L
            resumeClockUs = 0L
            clockUs += pauseTime

            val decoder = workers[currentDecoderIndex]
            // Draws deferred for the current worker while paused are released now.
            handler.flushDeferred(decoder)
            sync.currentState = PlaybackState.LOADING

            prefetchWorkers()
        } else {
            resumeClockUs = Clock.now()
            sync.currentState = PlaybackState.IDLE
        }
    }

    fun setLooping(loop: Boolean) {
        looping = loop
    }

    fun setSpeed(value: Float) {
        speed = value
    }

    fun setRanges(ranges: List<VideoRecordRange>, bundle: TimeBundle?) {
        // Identical ranges are ignored, and so is any call after release has begun.
        if (!shouldUpdateRanges(ranges)) return

        this.ranges = ranges
        val reset = updateWorkers(ranges)

        // A bundle with a valid window wins. Otherwise a changed current worker restarts at the
        // first range's start, and an unchanged one returns to its last presented time.
        val (index, time) = bundle
            ?.takeIf { it.window >= 0 && it.window < this.ranges.size }
            ?.let { it.window to it.time.toLong() }
            ?: if (reset) {
                0 to (ranges.firstOrNull()?.playFromMs ?: 0L)
            } else {
                rangeIndex to lastTimeUs
            }

        seekTo(index, time)

        if (workers.isNotEmpty()) {
            prefetchWorkers()
        }
    }

    fun shouldProcess(msg: WorkerMessage): Boolean {
        val isCurrentWorker = msg.worker == workers.getOrNull(currentDecoderIndex)

        return when (msg) {
            is WorkerMessage.SendDecodedData -> {
                // Skip EndOfStream while messages are pending or playback is paused
                if (isCurrentWorker && msg.data is DecoderEvent.EndOfStreamEvent) {
                    if (handler.hasPending(msg.worker)
                        || !playing
                    ) {
                        return false
                    }

                    // Stop playback at the last range when not looping
                    if (!looping
                        && rangeIndex == ranges.lastIndex
                    ) {
                        // setPlaying(false) writes IDLE, so FINISHED is set after it to take its
                        // place.
                        setPlaying(false)
                        sync.currentState = PlaybackState.FINISHED
                        return false
                    }
                }
                true
            }

            is WorkerMessage.SendDrawFrame -> {
                // Skip frames of other workers, and while paused unless a frame is needed
                if (!isCurrentWorker || (!playing && !needsFrame)) {
                    return false
                }

                true
            }
        }
    }

    /**
     * A non-null onReleased means release has begun.
     */
    fun shouldUpdateRanges(ranges: List<VideoRecordRange>): Boolean =
        this.ranges != ranges && onReleased == null

    fun dispatch(msg: WorkerMessage) {
        when (msg) {
            is WorkerMessage.SendDecodedData -> handleCurrentMessage(
                worker = msg.worker,
                decodedData = msg.data,
            )

            is WorkerMessage.SendDrawFrame -> presentFrame(
                worker = msg.worker,
                data = msg.data,
                initialPresentationTimeUs = msg.initialPresentationTimeUs
            )
        }
    }

    fun release(onReleased: () -> Unit) {
        ranges = emptyList()
        this.onReleased = onReleased

        // Every worker goes through rebuildWorkers: ones not in the pool are released now, and
        // ones in the pool are stopped and finish in handleOtherMessage.
        val existingWorkers = workers.toList()
        workers.clear()

        rebuildWorkers(existingWorkers)

        // With nothing still running, the pool shuts down and the callback runs at once. Otherwise
        // handleOtherMessage runs it after the last active worker reports.
        if (activeWorkers.isEmpty()) {
            workerPool.shutdown()

            this.onReleased?.invoke()
        }
    }

    fun seekTo(index: Int, timeMs: Long) {
        if (index !in ranges.indices || workers.isEmpty()) return

        val range = ranges[index]
        // Example: for a range of 2000..5000 ms, a timeMs of 6000 seeks to 5000.
        val clampedTime = timeMs.coerceIn(range.playFromMs, range.playToMs)

        seeking = true

        // The current worker seeks in place. With a single range this branch is taken whatever
        // index is asked for.
        if (currentDecoderIndex == index || (ranges.size == 1 && currentDecoderIndex in workers.indices)) {
            val decoder = workers[currentDecoderIndex]
            decoder.seekTo(clampedTime.msToUs().also { seekUs = it })

            // Pending and deferred messages for the old position are dropped, and their buffers
            // are returned through handleResult.
            cancelWorkerMessages(decoder)

            pendingTimeUs = -1
            needsFrame = true

            // Other workers rewind to their range start so they are ready when playback reaches
            // them.
            workers.minus(decoder).forEach { worker ->
                worker.seekTo(worker.videoRange.playFromMs.msToUs())
                cancelWorkerMessages(worker)
            }

            workerPool.submitWorker(decoder.id, decoder)
        } else {
            // Switching the index also activates the new worker in the pool through the observer.
            setCurrentDecoderIndex(index)

            val decoder = workers[currentDecoderIndex]

            decoder.seekTo(clampedTime.msToUs().also { seekUs = it })

            cancelWorkerMessages(decoder)

            pendingTimeUs = -1
            needsFrame = true

            val activeWorkerIds = workerPool.submittedIds

            // Workers already in the pool are stopped, and their end-of-stream ends the seek wait
            // in handleOtherMessage. The rest only rewind.
            workers.minus(decoder).partition { it.id in activeWorkerIds }
                .apply {
                    second.forEach { worker ->
                        worker.seekTo(worker.videoRange.playFromMs.msToUs())
                    }

                    releasingWorkers = first
                    first.forEach { releaseWorkerBuffers(it) }
                }
        }

        sync.currentState = PlaybackState.LOADING
    }

    // ==== Playback ====

    private fun advanceToNext() {
        val oldIndex = rangeIndex

        // Example with 3 ranges at index 2: looping gives 0, which also resets sync positions.
        // Without looping the index stays 2 and playback finishes.
        val nextIndex = if (looping) {
            setCurrentDecoderIndex((currentDecoderIndex + 1) % workers.size)

            (rangeIndex + 1) % ranges.size
        } else {
            setCurrentDecoderIndex((currentDecoderIndex + 1).coerceAtMost(workers.lastIndex))

            (rangeIndex + 1).coerceAtMost(ranges.lastIndex)
        }

        // The next range's first frame sets a new timing baseline.
        pendingTimeUs = -1

        if (oldIndex == nextIndex && !looping) {
            setPlaying(false)

            sync.currentState = PlaybackState.FINISHED
        } else {
            if (nextIndex == 0) {
                sync.run {
                    resetVideoPositions()
                    notifyStart()
                }
            }

            sync.currentState = PlaybackState.LOADING

            prefetchWorkers()

            // Draws held back for the new current worker are released.
            handler.flushDeferred(workers[currentDecoderIndex])
        }
    }

    private fun applyRangeParams(params: DecodeParams, range: VideoRecordRange) {
        params.apply {
            rotation = range.rotation.angle
            setViewSize(drawSize)
            drawParams = range.getDrawParams()
        }
    }

    /**
     * Returns true when there was no current worker, or when the worker at the current index is a
     * different object after the update. setRanges treats that as a reset.
     */
    private fun updateWorkers(videoRanges: List<VideoRecordRange>): Boolean {
        val current = workers.getOrNull(currentDecoderIndex)

        // Existing workers are matched to ranges by mediaId. With several ranges, a range keeps an old
        // worker only if exactly one worker had that key; two workers sharing a key are both
        // dropped. With one range, all matching workers are kept.
        val assignments = workers
            .groupBy { it.videoRange.mediaId }
            .mapValues { it.value }
            .let { existing ->
                videoRanges.map { record ->
                    record to (existing[record.mediaId] ?: emptyList())
                }
            }.let { pairs ->
                if (pairs.size <= 1) pairs
                else pairs.map { (record, pool) ->
                    record to listOfNotNull(pool.singleOrNull())
                }
            }

        // Ranges with no reusable worker get a fresh surface-output worker, and reused workers
        // take the new range. The set removes a worker listed twice.
        val updated = assignments.flatMap { (record, pool) ->
            if (pool.isEmpty()) listOf(createWorker(record, false))
            else pool.onEach { worker -> worker.updateRange(record) }
        }.let { list ->
            // A single worker gets a second one for the same range
            val existing = list.singleOrNull()
            if (existing != null) {
                listOf(existing, createWorker(existing.videoRange, false))
            } else {
                list
            }
        }.toSet()

        // Workers that were not kept; rebuildWorkers releases them now or after they stop.
        val markOfDeath = workers - updated

        workers.clear()
        workers += updated

        rebuildWorkers(markOfDeath)

        return current == null || workers.getOrNull(currentDecoderIndex) != current
    }

    /**
     * Drains messages made stale by a seek or error and hands each one's resources back through
     * handleResult.
     */
    private fun cancelWorkerMessages(worker: VideoDecoderWorker) {
        (handler.cancelWorker(worker) + handler.takeDeferred(worker)).forEach { message ->
            handleResult(message.data, worker)
        }
    }

    private fun rebuildWorkers(workers: Iterable<VideoDecoderWorker>) {
        // Workers submitted to the pool are stopped and kept until their final event, while the
        // rest are released at once.
        val activeWorkerIds = workerPool.submittedIds
        val (activeWorker, inactiveWorkers) = workers
            .partition { activeWorkerIds.contains(it.id) }

        inactiveWorkers
            .forEach { releaseWorker(it) }

        activeWorkers = activeWorker
        activeWorker.forEach { releaseWorkerBuffers(it) }
    }

    private fun releaseWorkerBuffers(worker: VideoDecoderWorker) {
        // End-of-stream and error messages are re-dispatched rather than dropped, so
        // handleOtherMessage still sees them and completes the release.
        worker.stop()

        (handler.cancelWorker(worker) + handler.takeDeferred(worker)).forEach { message ->
            when (val event = message.data) {
                is DecoderEvent.TextureEvent -> event.lock.unlock()
                is DecoderEvent.BufferEvent -> worker.setPlaybackRate(event.dataIndex)
                is DecoderEvent.EndOfStreamEvent -> dispatch(message)
                is DecoderEvent.ErrorEvent -> dispatch(message)
                else -> Unit
            }
        }
    }

    private fun releaseWorker(worker: VideoDecoderWorker) {
        // dispose returns the GL and surface resources, or null. The worker's queued messages are
        // discarded and it leaves the pool before those resources are freed.
        val resources = worker.dispose()

        handler.cancelWorker(worker)
        handler.takeDeferred(worker)
        workerPool.removeWorker(worker)

        val frame = lastFrame
        // If the frame on screen uses this worker's texture or its YUV texture ids, the listener
        // gets null so it stops drawing textures that are about to be deleted.
        val isFrameInUse = when (frame) {
            is FrameSource.Frame.TextureFrame -> resources?.texture == frame.texture
            is FrameSource.Frame.BufferFrame -> surfaceLocks[worker].contentEquals(frame.textures)
            null -> false
        }

        if (isFrameInUse) {
            frameListener.queue(null)
        }

        surfaceLocks[worker]?.let(::deleteYuvTextures)
        surfaceLocks.remove(worker)

        resources?.surface?.release()
        resources?.surfaceTexture?.release()
        resources?.let { GlUtils.deleteTexture(it.texture) }
    }

    // ==== Frame Handling ====

    private fun handleDecodedFrame(
        worker: VideoDecoderWorker,
        decodedData: DecoderEvent
    ) {
        // Negative codes from getTimeOnSource mean: -1 drop, -2 past the range end, -3 end of
        // stream, -4 error, -5 seek done. Any other value is a media time in microseconds.
        val mediaTimeUs = getTimeOnSource(
            decodedData = decodedData,
            worker = worker
        )

        when {
            mediaTimeUs == -1L -> handleResult(decodedData, worker)
            // A frame past the end stops the worker, and its buffer is returned.
            mediaTimeUs == -2L -> {
                worker.stop()
                handleResult(decodedData, worker)
            }

            mediaTimeUs == -5L -> {
                cancelWorkerMessages(worker)

                val event = decodedData as DecoderEvent.SeekEvent
                // Only the last requested seek clears seekUs; an older SeekEvent leaves frames
                // blocked.
                if (event.seekPositionUs == seekUs) seekUs = -1
            }

            mediaTimeUs == -4L -> {
                releaseWorker(worker)

                // A worker created without surface output reports a source error instead of being
                // replaced. Otherwise it is replaced by one without surface output, which resumes
                // at the last timed position or at 0.
                if (isEndOfStream(worker)) {
                    listener?.onEvent(PlayerEvent.ErrorEvent.Source("", null))
                } else {
                    // Recreate
                    val newWorker = createWorker(worker.videoRange, true)

                    seekUs = pendingTimeUs.coerceAtLeast(0L)
                    newWorker.seekTo(seekUs).also { pendingTimeUs = -1L }

                    needsFrame = true

                    workerPool.submitWorker(newWorker.id, newWorker)

                    workers[currentDecoderIndex] = newWorker
                }
            }

            mediaTimeUs == -3L -> {
                // The ended worker is replaced at the same index by a fresh one of the same output
                // kind, then playback moves to the next range.
                releaseWorker(worker)

                val oldIndex = workers.indexOf(worker)

                // Recreate
                workers[oldIndex] = createWorker(worker.videoRange, isEndOfStream(worker))

                advanceToNext()
            }
        }

        if (mediaTimeUs < 0L) return

        seeking = false

        // On the first frame after a reset, this frame plays now and later frames are timed
        // relative to it.
        if (pendingTimeUs == -1L) {
            clockUs = Clock.now()
            pendingTimeUs = mediaTimeUs
        }

        // Frames older than the baseline are dropped.
        if (mediaTimeUs < pendingTimeUs) {
            handleResult(decodedData, worker)
            return
        }

        // Example at speed 2: with a baseline of 1_000_000 and a frame at 1_040_000, the delta is
        // 40_000 and clockUs grows by 20_000.
        val deltaUs = mediaTimeUs - pendingTimeUs
        pendingTimeUs += deltaUs
        clockUs += (deltaUs / speed).roundToLong()

        // Frames that sync marks as late are skipped and their buffer returned. Others get their
        // time adjusted by sync and are scheduled as a draw at clockUs in milliseconds.
        if (sync.shouldSkipFrame(clockUs)) {
            sync.countSkippedFrame()

            handleResult(decodedData, worker)
        } else {
            clockUs = sync.adjustTimestamp(clockUs)

            handler.enqueue(
                WorkerMessage.SendDrawFrame(
                    worker = worker,
                    data = decodedData,
                    initialPresentationTimeUs = mediaTimeUs
                ), clockUs.usToMs()
            )
        }
    }

    private fun presentFrame(
        worker: VideoDecoderWorker,
        data: DecoderEvent,
        initialPresentationTimeUs: Long
    ) {
        // A draw that arrives with no baseline, as after a seek or range change, becomes the new
        // baseline.
        if (pendingTimeUs == -1L) {
            clockUs = Clock.now()
            pendingTimeUs = initialPresentationTimeUs
        }

        lastTimeUs = initialPresentationTimeUs.usToMs()

        // The range is found by mediaId, the same key used to match workers to ranges.
        rangeIndex = ranges.indexOfFirst { it.mediaId == worker.videoRange.mediaId }

        sync.currentState = (
            if (playing) {
                PlaybackState.PLAYING
            } else {
                PlaybackState.IDLE
            }
        )

        // Time spent waiting for sync is added, so later frames are scheduled after it.
        clockUs += sync.waitForSync(rangeIndex, lastTimeUs)

        // The previous frame is released before the new one is queued.
        frameListener.release()

        val frame = when (data) {
            is DecoderEvent.BufferEvent -> buildYuvFrame(
                worker = worker,
                decodedData = data
            )

            is DecoderEvent.TextureEvent -> buildTextureFrame(
                worker = worker,
                decodedData = data
            )

            else -> error("Unsupported")
        }

        lastFrame = frame

        frameListener.queue(frame)

        // The decoder's buffer is returned only after the frame is queued; for a BufferEvent, that
        // is after its data was uploaded.
        handleResult(data, worker)

        sync.notifySizeChanged()
        handler.flushDeferred(worker)

        needsFrame = false

        // While paused, resumeClockUs moves to this draw, so the pause span counted on resume
        // starts here.
        if (resumeClockUs != 0L) {
            resumeClockUs = Clock.now()
        }
    }

    private fun handleCurrentMessage(
        worker: VideoDecoderWorker,
        decodedData: DecoderEvent,
    ) {
        // Messages from a worker that is not current, including one already dropped from the list,
        // go to handleOtherMessage.
        val isCurrent = workers.indexOf(worker) == currentDecoderIndex
        if (isCurrent) {
            handleDecodedFrame(worker, decodedData)
        } else {
            handleOtherMessage(worker, decodedData)
        }
    }

    private fun handleOtherMessage(
        worker: VideoDecoderWorker,
        decodedData: DecoderEvent,
    ) {
        // This is -1 for workers no longer in the list, and those are not recreated.
        val oldIndex = workers.indexOf(worker)

        var retVal = getTimeOnSource(
            decodedData = decodedData,
            worker = worker
        )

        when {
            retVal == -1L -> handleResult(decodedData, worker)
            retVal == -2L -> {
                handleResult(decodedData, worker)
                worker.stop()
            }

            // On end-of-stream, the worker is released and, if still listed, a fresh one takes its
            // place. When the last worker stopped by a seek reports, the seek prefetches and
            // releases the current worker's deferred draws.
            retVal == -3L -> {
                releaseWorker(worker)

                if (oldIndex != -1) {
                    workers[oldIndex] = createWorker(worker.videoRange, isEndOfStream(worker))
                }

                releasingWorkers -= worker

                if (seeking && releasingWorkers.isEmpty()) {
                    prefetchWorkers()
                    workers.getOrNull(currentDecoderIndex)?.let(handler::flushDeferred)
                }

                activeWorkers -= worker
            }

            // A failed non-current worker is replaced by one with surface output.
            retVal == -4L -> {
                releaseWorker(worker)

                if (oldIndex != -1) {
                    workers[oldIndex] = createWorker(worker.videoRange, false)
                }

                activeWorkers -= worker
            }
        }

        // A pending release finishes once no discarded worker is left in the pool. onReleased is
        // cleared so the callback runs only once.
        onReleased?.takeIf { activeWorkers.isEmpty() }?.let { callback ->
            workerPool.shutdown()
            callback()
            onReleased = null
        }

        if (retVal < 0L) return

        // Good frames from a non-current worker are scheduled at the current clock. shouldProcess
        // rejects draws from workers that are not current.
        handler.enqueue(
            WorkerMessage.SendDrawFrame(worker, decodedData, retVal),
            clockUs.usToMs()
        )
    }

    private fun handleResult(
        event: DecoderEvent,
        worker: VideoDecoderWorker
    ) {
        // Returns each event's resources: texture events unlock, buffer events pass their
        // dataIndex to setPlaybackRate, and an end or error takes the worker out of the pool.
        when (event) {
            is DecoderEvent.TextureEvent -> event.lock.unlock()
            is DecoderEvent.BufferEvent -> worker.setPlaybackRate(event.dataIndex)

            is DecoderEvent.ErrorEvent -> workerPool.removeWorker(worker)
            is DecoderEvent.EndOfStreamEvent -> workerPool.removeWorker(worker)

            else -> Unit
        }
    }

    /**
     * A fallback of true makes the callback report no surface output, which isEndOfStream reads
     * back.
     */
    private fun createWorker(range: VideoRecordRange, fallback: Boolean): VideoDecoderWorker =
        VideoDecoderWorker(
            context = context,
            videoDecoderFactory = videoDecoderFactory,
            surfaceLockFactory = ::createSurfaceLock,
            drawSize = drawSize,
            videoRange = range,
            callback = createWorkerCallback(
                fallback = fallback
            ),
            drawThreadHandler = handler
        )

    // ==== Consumer Implementation ====

    private fun createWorkerCallback(fallback: Boolean) = object : VideoDecoderWorker.WorkerCallback {
        override fun useSurfaceOutput() = !fallback

        // Null events are ignored. On the handler's own thread the message is dispatched or
        // deferred at once, and from any other thread it is enqueued.
        override fun onEvent(worker: VideoDecoderWorker, data: DecoderEvent?) {
            val msg = WorkerMessage.SendDecodedData(
                worker = worker,
                data = data ?: return
            )

            when (Thread.currentThread()) {
                handler.looper.thread -> handler.dispatchOrDefer(this@PlaybackController, msg)
                else -> handler.enqueue(msg)
            }
        }
    }

    // ==== Surface Lock Factory ====

    private fun createSurfaceLock(): BarrierSync = BarrierSync()

    // ==== Helpers ====

    private fun buildYuvFrame(
        worker: VideoDecoderWorker,
        decodedData: DecoderEvent.BufferEvent
    ): FrameSource.Frame.BufferFrame {
        val textures = surfaceLocks.getOrPut(worker) { IntArray(3) }

        // All-zero ids mean this worker's textures are not allocated yet. They are allocated from
        // the first frame's params and reused after that.
        if (textures.all { it == 0 }) {
            initDecoderBuffers(textures, decodedData.params)
        }

        TextureUploader.uploadFrame(decodedData.params, textures, decodedData.data)

        applyRangeParams(decodedData.params, worker.videoRange)

        return FrameSource.Frame.BufferFrame(textures, decodedData.data, decodedData.params)
    }

    private fun buildTextureFrame(
        worker: VideoDecoderWorker,
        decodedData: DecoderEvent.TextureEvent,
    ): FrameSource.Frame.TextureFrame {
        applyRangeParams(decodedData.params, worker.videoRange)

        return FrameSource.Frame.TextureFrame(decodedData.texName, decodedData.params)
    }

    private fun initDecoderBuffers(textures: IntArray, params: DecodeParams) {
        GlUtils.deleteTextures(textures)

        TextureUploader.allocateTextures(params, textures)
    }

    private fun deleteYuvTextures(textures: IntArray) {
        GLES30.glDeleteTextures(textures.size, textures, 0)
        GlUtils.checkGlError("Clear YUV Textures")
    }

    private fun getTimeOnSource(
        decodedData: DecoderEvent,
        worker: VideoDecoderWorker
    ): Long = when (decodedData) {
        is DecoderEvent.TextureEvent -> resolveTimeUs(
            worker = worker,
            timeOnSourceUs = decodedData.presentationTimeUs
        )

        is DecoderEvent.BufferEvent -> resolveTimeUs(
            worker = worker,
            timeOnSourceUs = decodedData.presentationTimeUs
        )

        is DecoderEvent.SeekEvent -> -5L
        is DecoderEvent.ErrorEvent -> -4L
        is DecoderEvent.EndOfStreamEvent -> -3L
    }

    private fun resolveTimeUs(worker: VideoDecoderWorker, timeOnSourceUs: Long): Long {
        // Example: playFromMs 2000 with a trimRange starting at 1_500_000 gives a start of
        // 2_000_000. The end takes the smaller of playToMs and the trim end in the same way.
        val renderStartUs = max(worker.videoRange.playFromMs.msToUs(), worker.trimRange.first)
        val renderEndUs = min(worker.videoRange.playToMs.msToUs(), worker.trimRange.last)
        val initTimeUs = min(worker.seekPositionUs, renderEndUs)
        val inSync = workers.getOrNull(currentDecoderIndex) == worker

        // Stopped workers, and the current worker during a seek, render nothing.
        val doNotRender = worker.stopRequested || (inSync && seekUs != -1L)

        if (doNotRender) {
            return -1L
        }

        // The end is compared at millisecond precision
        val isAfterEnd = timeOnSourceUs.usToMs().msToUs() > renderEndUs

        // A frame past the end is kept only when the current worker is seeking to exactly the end,
        // so a seek to playToMs still shows a frame.
        if (isAfterEnd && (!inSync || !seeking || renderEndUs != initTimeUs)) {
            return -2L
        }

        // Frames before the seek position on the current worker, or before the range start on any
        // worker, are dropped.
        val isOldSeek = inSync && timeOnSourceUs < initTimeUs

        if (isOldSeek || timeOnSourceUs < renderStartUs) {
            return -1L
        }

        return timeOnSourceUs     // Good frame
    }

    /**
     * True for workers created with fallback.
     */
    private fun isEndOfStream(worker: VideoDecoderWorker): Boolean =
        !worker.callback.useSurfaceOutput()

    // ==== Resource Access ====
    @JvmName("moveToDecoder")
    private fun setCurrentDecoderIndex(index: Int) {
        currentDecoderIndex = index
    }
}
