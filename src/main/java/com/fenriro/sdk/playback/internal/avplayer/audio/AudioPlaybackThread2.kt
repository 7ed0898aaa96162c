/*
 * Drives mixed audio playback on one thread that takes messages in order from an unbounded queue
 * and handles start, sync, audio list, timeline, frame and stop messages. Each track's decoded
 * frames arrive in processNewFrame, are trimmed to that source's window in audioParams, may pass
 * through a per-source AudioChain, and reach the mixer as FrameMessages on this thread. Up to two
 * ChunkWorker runnables on a fixed pool advance the tracks and sleep while none of their buffer
 * queues hold data. Every reconfiguration follows the same order: pause and join the workers, drop
 * queued frames, wait on the callback latch, rebuild state, then restart playback from a resolved
 * position.
 */
package com.fenriro.sdk.playback.internal.avplayer.audio

import android.content.Context
import android.os.ParcelUuid
import com.fenriro.sdk.playback.internal.avplayer.audio.AudioPlaybackManager.AudioSource
import com.fenriro.sdk.ve.media.AudioChain
import com.fenriro.sdk.ve.media.AudioDecoder
import com.fenriro.sdk.ve.media.AudioDecoderProvider
import com.fenriro.sdk.ve.media.BufferQueue
import com.fenriro.sdk.ve.media.buildFadeEffects
import com.fenriro.sdk.ve.media.buildSpeedEffects
import app.android.toInt
import app.media2.Rational
import app.media.AudioMixer
import app.media.BufferPool
import app.media.SimpleAudioSamplesHolder as SilentSamplesHolder
import app.audio.decode.AudioFrameParams
import app.audio.decode.AudioFrameReader as PlaybackTrack
import app.thread.PriorityThreadFactory as NamedThreadFactory
import effect.timed.SpeedTimedEffect as TimelineSegment
import util.getBytesPerSample
import util.getSourcePosition
import util.getSourcePositionMs
import util.getTimelineDuration
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.reflect.KClass

/**
 * Only the run loop touches mixer, tracks, chunks and renderers. Other threads interact only by
 * putting messages into frameQueue through the request and set methods.
 */
internal class AudioPlaybackThread2(private val context: Context, private val callback: AudioListener) :
    Thread("AVPlayerMusicThread") {
    /**
     * With a capacity of Int.MAX_VALUE, put never blocks in practice. The queue carries control
     * messages and decoded frames alike, so removeMessages can drop frames that are still pending
     * behind a control message.
     */
    private val frameQueue = LinkedBlockingQueue<AudioMessage>(Int.MAX_VALUE)

    /**
     * Steps through its pairs round-robin. On each step it drains the renderer if it has not
     * finished and advances the track if the track's buffer holds data.
     */
    private inner class ChunkWorker(private val chunkId: Int, private val chunk: List<Pair<PlaybackTrack, AudioChain?>>) : Runnable {

        // Set by the message thread and read by the pool thread on every pass, hence volatile.
        @Volatile
        private var paused = false

        // Number of watched queues, track and renderer, that currently hold data. The worker
        // sleeps while this is zero.
        private val pendingCount = AtomicInteger(0)
        private val lock = ReentrantLock()
        private val condition = lock.newCondition()

        // Counts queues switching between empty and non-empty and wakes the worker when there is work again
        private inner class QueueStatusListener(initialStatus: Int) : BufferQueue.StatusListener {
            // Only transitions across zero change the count. For example 0→3 adds 1, 3→5 changes
            // nothing, and 5→0 subtracts 1.
            @Volatile
            private var status = initialStatus

            // Synchronized so that comparing with the old status and storing the new one happen as
            // one step for each listener.
            @Synchronized
            override fun onBufferQueueStatusUpdated(newStatus: Int) {
                if ((status == 0 && newStatus != 0) || (status != 0 && newStatus == 0)) {
                    val delta = if (newStatus == 0) {
                        -1
                    } else {
                        1
                    }

                    val newCount = pendingCount.addAndGet(delta)
                    // The signal is sent under the same lock the worker awaits on, so a wake-up
                    // cannot slip in between the worker's check and its await.
                    if (newCount > 0) {
                        lock.withLock {
                            condition.signalAll()
                        }
                    }
                }

                status = newStatus
            }
        }

        // The signal wakes a worker blocked in await so that it sees the flag, leaves its loop and
        // lets awaitChunks' future.get return.
        fun pause() {
            paused = true
            lock.withLock { condition.signalAll() }
        }

        // Only clears the flag. The worker runs again only after startPlayback submits it to the
        // pool once more.
        fun resume() {
            paused = false
        }

        override fun run() {
            Thread.currentThread().name = "PlayerInternalWorker_thread_$chunkId"

            // An empty chunk ends at once, leaving its future already complete.
            if (chunk.isEmpty())
                return

            // Each listener starts from an empty status and is given the current status after it is
            // registered, so queues that already hold data are counted once.
            pendingCount.set(0)

            // Holds only the renderer queue listeners. Track listeners are detached through
            // setBufferQueueListener(null) instead.
            val listeners = buildList {
                for (entry in chunk) {
                    val (track, renderer) = entry
                    val trackListener = QueueStatusListener(0)
                    track.setBufferQueueListener(trackListener)
                    trackListener.onBufferQueueStatusUpdated(track.bufferStatus)
                    renderer?.bufferQueue?.let {
                        val listener = QueueStatusListener(0)
                        it.addListener(listener)
                        listener.onBufferQueueStatusUpdated(it.status)
                        this.add(it to listener)
                    }
                }
            }

            var i = 0

            while (!paused) {
                if (!paused && pendingCount.get() == 0) {
                    lock.withLock {
                        while (!paused && pendingCount.get() == 0) {
                            condition.await()
                        }
                    }
                }

                if (paused) break

                // The index wraps, so with three pairs it visits 0, 1, 2, 0 and so on.
                val (track, renderer) = chunk[i]

                renderer?.takeIf {
                    !it.isFinished
                }?.let {
                    drainRenderer(it, track.uuid)
                }

                if (track.bufferStatus > 0) {
                    track.advance()
                }

                i = (i + 1) % chunk.size
            }

            // Detaching on exit keeps a stopped worker from being signalled. The next run
            // registers fresh listeners and resets the count.
            for (entry in chunk) {
                entry.first.setBufferQueueListener(null)
            }
            for (entry in listeners) {
                entry.first.removeListener(entry.second)
            }
        }
    }

    /**
     * Each track decodes into the shared format and passes its frames to processNewFrame.
     */
    private fun createTrack(source: AudioSource): PlaybackTrack {
        return PlaybackTrack(
            context,
            source.uuid,
            source.playUri,
            format,
            AudioDecoderProvider.DEFAULT,
            ::processNewFrame
        )
    }

    private var timelineSources: Iterable<TimelineSegment> = emptyList()
    private val bufferPool = BufferPool(15)
    private val format: AudioDecoder.Format
    private var renderers = emptyMap<ParcelUuid, AudioChain>()
    /**
     * A whole number of bytes per second. Its numerator serves as the divisor that turns byte
     * counts into durations.
     */
    private val bytesPerSecond: Rational
    private val bytesPerSample: Int

    /**
     * Keyed by source uuid. startPlayback rewrites sourceStart here, and processNewFrame may
     * rewrite sourcePos, so it is a concurrent map.
     */
    private val audioParams = ConcurrentHashMap<ParcelUuid, SingleAudioParams>()
    private var audios: List<AudioSource> = emptyList()
    private var mixer: AudioMixer? = null
    private var tracks = emptyList<PlaybackTrack>()
    private val chunkCounter = AtomicInteger(0)
    private var chunks: List<ChunkWorker> = emptyList()
    /**
     * Two threads, matching the maximum of two chunks that rebuildChunks creates.
     */
    private val workerPool: ExecutorService = Executors.newFixedThreadPool(2, NamedThreadFactory(Thread.MAX_PRIORITY))
    private var chunkFutures: List<Future<*>> = emptyList()
    /**
     * The last position playback started from. It is the fallback when the callback has no
     * position.
     */
    private var lastPosition = Rational()

    init {
        format = AudioDecoder.Format.defaultFormat()
        bytesPerSample = getBytesPerSample(format.format)
        // For example, 44100 Hz with 2 channels of 2-byte samples gives 44100 * 2 * 2 = 176400
        // bytes per second.
        bytesPerSecond = Rational(format.sampleRate.toLong() * format.channelCount * bytesPerSample)
    }

    /**
     * Splits tracks across at most two workers by stride. With 5 tracks, chunkSize is 2 and
     * remainder is 1, so chunk 0 gets indices 0, 2, 4 and chunk 1 gets 1, 3. A renderer is null
     * when none exists for that uuid.
     */
    private fun rebuildChunks() {
        val nChunks = 2.coerceAtMost(tracks.size)
        chunks = if (nChunks > 0) {
            val chunkSize = tracks.size / nChunks
            val remainder = tracks.size % nChunks
            buildList(nChunks) {
                for (k in 0 until nChunks) {
                    val currentChunkSize = chunkSize + (if (remainder >= k + 1) 1 else 0)
                    val chunk: List<Pair<PlaybackTrack, AudioChain?>> = buildList(currentChunkSize) {
                        for (l in 0 until currentChunkSize) {
                            val element = tracks[l * nChunks + k]
                            add(element to renderers[element.uuid])
                        }
                    }
                    add(ChunkWorker(chunkCounter.incrementAndGet(), chunk))
                }
            }
        } else {
            emptyList()
        }
    }

    /**
     * Pauses every worker, blocks until each submitted run returns, then clears the flags so the
     * same workers can be resubmitted. future.get rethrows a worker's failure as
     * ExecutionException.
     */
    private fun awaitChunks() {
        for (chunk in chunks) {
            chunk.pause()
        }
        for (future in chunkFutures) {
            future.get()
        }
        for (chunk in chunks) {
            chunk.resume()
        }
    }

    fun requestStart() {
        frameQueue.put(AudioMessage.StartMessage)
    }

    /**
     * A newer audio list supersedes queued frames, earlier lists and pending starts.
     */
    fun setAudios(audios: List<AudioSource>) {
        removeMessages(AudioMessage.FrameMessage::class, AudioMessage.SetAudiosMessage::class, AudioMessage.StartMessage::class)
        frameQueue.put(AudioMessage.SetAudiosMessage(audios))
    }

    override fun run() {
        while (true) {
            when (val msg = frameQueue.take()) {
                is AudioMessage.FrameMessage -> notifyMixerFrame(msg.frame)
                is AudioMessage.StartMessage -> {
                    // The mixer is pumped only when it reports starvation, so repeated start
                    // requests do not pump twice.
                    mixer?.apply {
                        if (isStarved())
                            pump()
                    }
                }

                is AudioMessage.SyncMessage -> {
                    // Workers are stopped before frames are dropped, so no new FrameMessage from a
                    // worker drain can slip in after removal.
                    awaitChunks()

                    removeMessages(AudioMessage.FrameMessage::class)

                    awaitCallbackLatch()

                    mixer?.clear()
                    // The caller's latch is released after the mixer is cleared and before
                    // playback restarts.
                    msg.latch.countDown()

                    val position = callback.position
                    // A negative numerator means no position. Playback then stays idle until a
                    // later message restarts it.
                    if (position.numerator >= 0L) {
                        startPlayback(position)
                    }
                }

                is AudioMessage.SetAudiosMessage -> updateAudios(msg.audios)
                is AudioMessage.SetTimelineMessage -> updateTimeline(msg.timeline)
                is AudioMessage.StopMessage -> {
                    shutdownPlayer()
                    break
                }
            }
        }
    }

    fun requestShutdown() {
        // Queued sync latches are counted down here, so their waiters return. Timeline messages
        // stay queued ahead of the stop.
        removeMessages(
            AudioMessage.FrameMessage::class,
            AudioMessage.SetAudiosMessage::class,
            AudioMessage.SyncMessage::class,
            AudioMessage.StartMessage::class
        )
        frameQueue.put(AudioMessage.StopMessage)
    }

    /**
     * onSyncPrepare runs on the caller's thread before the message is queued. An earlier pending
     * sync is replaced and its latch released.
     */
    @Throws(InterruptedException::class)
    fun requestSync(latch: CountDownLatch) {
        removeMessages(AudioMessage.FrameMessage::class, AudioMessage.SyncMessage::class, AudioMessage.StartMessage::class)
        callback.onSyncPrepare()
        frameQueue.put(AudioMessage.SyncMessage(latch))
    }

    fun setTimeline(value: Iterable<TimelineSegment>) {
        // Only frames are dropped, so earlier timeline or audio messages still run in order before
        // this one.
        removeMessages(AudioMessage.FrameMessage::class)
        frameQueue.put(AudioMessage.SetTimelineMessage(value))
    }

    /**
     * The position is taken before anything is torn down. Tracks whose uuid is gone or whose URI
     * changed are stopped and cancelled, and the rest are reused with their decoder state.
     */
    private fun updateAudios(list: List<AudioSource>) {
        audios = list.sortedWith(AudioSource.comparator())

        val position = resolveCurrentPosition()

        awaitChunks()
        removeMessages(AudioMessage.FrameMessage::class, AudioMessage.StartMessage::class)
        mixer?.clear()

        awaitCallbackLatch()

        for (renderer in renderers.values) {
            renderer.release()
        }

        rebuildMixer()

        // A track whose uuid is absent here compares against null and so always lands in
        // toRelease.
        val canReuseBuffers = audios.associateBy { it.uuid }

        val (toRelease, toReuse) = tracks.partition {
            it.sourceUri != canReuseBuffers[it.uuid]?.playUri
        }

        toRelease.forEach {
            it.stop()
            it.cancel()
        }

        // Tracks follow timeline start order, whereas audios uses the source comparator. A source
        // with no reusable track gets a new one.
        tracks = list.sortedBy { it.startOnTimelineMs }.map { source ->
            val track = toReuse.firstOrNull { track -> track.uuid == source.uuid } ?: createTrack(source)
            track
        }

        rebuildChunks()
        startPlayback(position)
    }

    /**
     * Tracks are kept as they are. Renderers and mixer sources are rebuilt because speed effects
     * and source windows depend on the timeline.
     */
    private fun updateTimeline(iterable: Iterable<TimelineSegment>) {
        val position = resolveCurrentPosition()

        awaitChunks()
        mixer?.clear()

        awaitCallbackLatch()

        removeMessages(AudioMessage.FrameMessage::class, AudioMessage.StartMessage::class)
        for (renderer in renderers.values) {
            renderer.release()
        }

        timelineSources = iterable.toList()

        rebuildMixer()
        rebuildChunks()
        startPlayback(position)
    }

    /**
     * For speed-affected sources, the window is the two timeline ends mapped through
     * getSourcePositionMs. If 2000 ms maps to 4000 and 3000 maps to 6000, the window is 4000..6000
     * ms, while effectDurationMs stays 1000. Other sources keep effectDurationMs as their window
     * length.
     */
    private fun rebuildMixer() {
        audioParams.clear()
        val (speedAffectedAudios, otherAudios) = audios.partition {
            it.isSpeedAffected
        }
        val speedAffectedParams = speedAffectedAudios.sortedBy { it.startOnTimelineMs }.map {
            val sourceStartPosMs = getSourcePositionMs(
                timelineSources,
                it.startOnTimelineMs
            )
            val sourceDurationMs = getSourcePositionMs(
                timelineSources,
                it.startOnTimelineMs + it.effectDurationMs
            ) - getSourcePositionMs(timelineSources, it.startOnTimelineMs)
            val startOnSource = Rational(it.startOnSourceMs, 1000L)
            it.uuid to SingleAudioParams(
                startOnSource,
                startOnSource,
                Rational(it.startOnSourceMs + it.effectDurationMs, 1000L),
                Rational(it.startOnTimelineMs, 1000L),
                Rational(sourceStartPosMs, 1000L),
                Rational(sourceStartPosMs + sourceDurationMs, 1000L),
                it.volume,
                true
            )
        }
        val otherParams = otherAudios.map {
            val sourceStartPosMs = getSourcePositionMs(
                timelineSources,
                (it.startOnTimelineMs)
            )
            val startOnSource = Rational(it.startOnSourceMs, 1000L)
            it.uuid to SingleAudioParams(
                startOnSource,
                startOnSource,
                Rational(it.startOnSourceMs + it.effectDurationMs, 1000L),
                Rational(sourceStartPosMs, 1000L),
                Rational(sourceStartPosMs, 1000L),
                Rational(sourceStartPosMs + it.effectDurationMs, 1000L),
                it.volume,
                false
            )
        }
        // Pairs are inserted in order, so for a repeated uuid the speed-affected entry wins.
        audioParams.putAll(otherParams + speedAffectedParams)

        // Each mixer source spans timelineEnd minus timelineStart. Mixed output goes to
        // callback.onNewFrame.
        mixer = AudioMixer(
            audioParams.entries.map {
                AudioMixer.Source(it.key, it.value.timelineStart, it.value.timelineEnd - it.value.timelineStart, it.value.volume)
            },
            bufferPool,
            callback::onNewFrame
        )

        // Speed effects and fade effects are built per group. In the map sum, a later key replaces
        // an earlier one.
        renderers = speedAffectedAudios.buildSpeedEffects(timelineSources) + otherAudios.buildFadeEffects()
    }

    /**
     * A numerator of -1 marks a missing position. The callback's position is preferred, then
     * lastPosition, then a new Rational().
     */
    private fun resolveCurrentPosition(): Rational = callback.positionOrNull?.takeIf {
        it.numerator != -1L
    }?.let {
        getTimelineDuration(timelineSources, it)
    } ?: lastPosition.takeIf {
        it.numerator != -1L
    } ?: Rational()

    /**
     * Before a source's window the track seeks to sourcePos. Past the window it finishes. Inside,
     * a non-speed source with timelineStart 4 s and sourcePos 1 s seeks to 5.5 − 4 + 1 = 2.5 s
     * when sourcePosition is 5.5 s.
     */
    private fun startPlayback(position: Rational) {
        lastPosition = position
        val sourcePosition = getSourcePosition(timelineSources, position)
        mixer?.seek(sourcePosition)

        for (track in tracks) {
            // getValue throws if a track lacks params. Tracks and params are both built from the
            // same source list.
            val params = audioParams.getValue(track.uuid)
            var time: Rational? = params.sourcePos

            if (sourcePosition >= params.timelineStart) {
                if (sourcePosition > params.timelineEnd) {
                    time = null
                } else if (params.speedAffected) {
                    time = position - params.timelineOffset + params.sourcePos
                } else {
                    time = sourcePosition - params.timelineStart + params.sourcePos
                }
            }

            if (time != null) {
                // Storing the seek time as sourceStart makes processNewFrame trim any decoded
                // audio before it.
                audioParams[track.uuid] = params.copy(sourceStart = time)
                track.seek(time)
            } else {
                track.finish()
            }
            // A renderer gets the offset into its window, or null when the position lies outside
            // that window.
            val t = renderers[track.uuid] ?: continue
            t.seekTo(
                sourcePosition.takeIf {
                    it >= params.timelineStart && it <= params.timelineEnd
                }?.minus(params.timelineStart)
            )
        }

        // Workers start only after every track and renderer has been seeked.
        chunkFutures = chunks.map { workerPool.submit(it) }

        mixer?.pump()
    }

    /**
     * Tracks are stopped before the workers are joined and cancelled only at the end. shutdown
     * refuses new tasks but does not wait for running ones.
     */
    private fun shutdownPlayer() {
        for (track in tracks) track.stop()
        awaitChunks()
        workerPool.shutdown()
        mixer?.clear()
        callback.onStopped()
        for (render in renderers.values) {
            render.release()
        }
        for (track in tracks) track.cancel()
    }

    private fun processNewFrame(frame: AudioFrameParams) {
        val uuid = frame.uuid
        val timestamp = frame.data.timestamp
        val state = audioParams.getValue(uuid)
        val sourcePos = state.sourcePos
        val sourceStart = state.sourceStart
        val sourceEnd = state.sourceEnd
        val buffer = frame.data.buffer
        // The frame's duration is byte count over bytes per second. 17640 bytes at 176400 gives
        // 0.1 s.
        val buffDuration = Rational(frame.data.buffer.limit().toLong(), bytesPerSecond.numerator)
        val renderer = renderers[uuid]
        when {
            // Leading-trim case. With sourceStart 10 s and a timestamp of 9.9 s, 0.1 s × 176400 =
            // 17640 bytes are skipped, and output timestamps are relative to sourcePos.
            timestamp < sourceStart -> {
                val timelineOffset = sourceStart - timestamp
                val startOffset = (timelineOffset * bytesPerSecond).toInt()
                // Rounds down to whole sample frames, bytes per sample times channels, so channels
                // are never split.
                val alignedStartOffset = startOffset - startOffset % (bytesPerSample * format.channelCount)
                // An offset at or past the limit means the whole buffer precedes the window, so it
                // is released.
                if (alignedStartOffset < buffer.limit()) {
                    val timelineTimestamp = (sourceStart - timelineOffset)
                        .plus(Rational(alignedStartOffset.toLong(), bytesPerSecond.numerator))
                    // If the kept audio starts before sourcePos, sourcePos moves back to it and
                    // this frame is stamped zero.
                    val sourceTimestamp = if (sourcePos > timelineTimestamp) {
                        audioParams[uuid] = state.copy(sourcePos = timelineTimestamp)
                        Rational()
                    } else {
                        timelineTimestamp - sourcePos
                    }
                    // position then slice makes the output buffer begin at the first kept byte.
                    buffer.position(alignedStartOffset)
                    val outFrame = frame.data.copy(sourceTimestamp, buffer.slice())
                    if (renderer != null) {
                        renderer.push(outFrame)
                        drainRenderer(renderer, uuid)
                    } else {
                        frameQueue.put(AudioMessage.FrameMessage(AudioFrameParams(uuid, outFrame)))
                    }
                } else {
                    frame.data.release()
                }
            }

            // Tail case. With sourceEnd 20 s, a timestamp of 19.9 s and 0.2 s of data, the 0.1 s
            // overshoot (17640 bytes) is cut from the end, and the track is finished.
            timestamp + buffDuration >= sourceEnd -> {
                val startOffset = ((timestamp + buffDuration - sourceEnd) * bytesPerSecond).toInt()
                val alignedStartOffset = startOffset - startOffset % (bytesPerSample * format.channelCount)
                tracks.first { it.uuid == uuid }.finish()
                if (alignedStartOffset < buffer.limit()) {
                    buffer.limit(buffer.limit() - alignedStartOffset)
                    val outFrame = frame.data.copy(timestamp - sourcePos, buffer)
                    if (renderer != null) {
                        renderer.push(outFrame)
                        drainRenderer(renderer, uuid)
                    } else {
                        frameQueue.put(AudioMessage.FrameMessage(AudioFrameParams(uuid, outFrame)))
                    }
                    // An empty holder stamped right after the kept bytes follows the last frame
                    // into the same path.
                    val silence = SilentSamplesHolder(
                        outFrame.timestamp + Rational(buffer.limit().toLong(), bytesPerSecond.numerator),
                        ByteBuffer.allocate(0)
                    )
                    if (renderer != null) {
                        renderer.push(silence)
                        drainRenderer(renderer, uuid)
                    } else {
                        frameQueue.put(AudioMessage.FrameMessage(AudioFrameParams(uuid, silence)))
                    }
                } else {
                    frame.data.release()
                }
            }

            else -> {
                // Frames wholly inside the window pass unchanged, restamped relative to sourcePos.
                val outFrame = frame.data.copy(timestamp - sourcePos, buffer)
                if (renderer != null) {
                    renderer.push(outFrame)
                    drainRenderer(renderer, uuid)
                } else {
                    frameQueue.put(AudioMessage.FrameMessage(AudioFrameParams(uuid, outFrame)))
                }
            }
        }
    }

    /**
     * Called from worker threads and from processNewFrame. It flushes only when the chain's queue
     * holds data and queues every returned buffer as a frame.
     */
    private fun drainRenderer(render: AudioChain, uuid: ParcelUuid) {
        if (render.bufferQueue.status > 0) {
            val buffersBack = render.flush()
            for (buffer in buffersBack) {
                frameQueue.put(AudioMessage.FrameMessage(AudioFrameParams(uuid, buffer)))
            }
        }
    }

    /**
     * Drains the whole queue and puts back unlisted messages in their order. Listed frames release
     * their data, listed syncs count down their latch, and other listed types are simply dropped.
     */
    private fun removeMessages(vararg list: KClass<out AudioMessage>) {
        val buffer = ArrayList<AudioMessage>()
        frameQueue.drainTo(buffer)

        for (message in buffer) {
            when {
                list.contains(message::class) && message is AudioMessage.FrameMessage -> message.frame.data.release()
                list.contains(message::class) && message is AudioMessage.SyncMessage -> message.latch.countDown()
                list.contains(message::class).not() -> frameQueue.put(message)
            }
        }
    }

    /**
     * This thread stays blocked until the callback counts the latch down.
     */
    private fun awaitCallbackLatch() {
        val callbackLatch = CountDownLatch(1)
        callback.onSyncRequested(callbackLatch)
        // ensure callback latch released
        callbackLatch.await()
    }

    /**
     * Runs only on the message thread, so the mixer receives data serially.
     */
    private fun notifyMixerFrame(frame: AudioFrameParams) {
        mixer?.addData(frame.uuid, frame.data)
    }
}
