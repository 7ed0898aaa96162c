/*
 * Schedules WorkerMessage values on the creating thread's Looper and tracks them per decoder
 * worker in two maps: those still queued and those the player declined. enqueue records a message
 * as pending and posts it. dispatchMessage then removes it from the pending map and either
 * forwards it to the PlaybackController or stores it as deferred. flushDeferred retries deferred
 * messages, and takeDeferred hands them back.
 */
package app.video.decode

import android.os.Handler
import android.os.Looper
import android.os.Message
import app.audio.decode.VideoDecoderWorker
import java.lang.ref.WeakReference
import java.util.concurrent.Semaphore

/**
 * requireNotNull throws if the constructing thread has no Looper; the controller is held weakly,
 * so once it is collected, dispatched and flushed messages are dropped.
 */
internal class PlayerMessageHandler(
    private val player: WeakReference<PlaybackController>,
) : Handler(requireNotNull(Looper.myLooper())) {

    /**
     * Guards every access to pendingByWorker; deferredByWorker is used without it.
     */
    private val lock = Semaphore(1)
    private val pendingByWorker = LinkedHashMap<VideoDecoderWorker, MutableList<WorkerMessage>>()
    private val deferredByWorker = LinkedHashMap<VideoDecoderWorker, MutableList<WorkerMessage>>()

    /**
     * uptimeMs is an absolute uptime; the default -1 lies before any real uptime, so the message
     * queues ahead of those with later times.
     */
    fun enqueue(msg: WorkerMessage, uptimeMs: Long = -1) {
        val message = obtainMessage(0, msg)
        lock.acquire()
        try {
            // Recorded before posting, so the entry exists by the time dispatchMessage removes it.
            pendingByWorker.getOrPut(msg.worker) { mutableListOf() }.add(msg)
        } finally {
            lock.release()
        }
        sendMessageAtTime(message, uptimeMs)
    }

    fun cancelWorker(worker: VideoDecoderWorker): Iterable<WorkerMessage> {
        lock.acquire()
        try {
            val messages = pendingByWorker[worker].orEmpty()
            // Removes each queued Android message whose obj is that WorkerMessage; deferred
            // messages of the worker are left untouched.
            messages.forEach { removeCallbacksAndMessages(it) }
            pendingByWorker.remove(worker)
            return messages
        } finally {
            lock.release()
        }
    }

    fun hasPending(worker: VideoDecoderWorker): Boolean {
        lock.acquire()
        try {
            // No entry and an empty list both count as nothing pending.
            return pendingByWorker[worker]?.isNotEmpty() == true
        } finally {
            lock.release()
        }
    }

    fun takeDeferred(worker: VideoDecoderWorker): Iterable<WorkerMessage> {
        // An unknown worker yields an empty list.
        return deferredByWorker[worker].orEmpty().also { deferredByWorker.remove(worker) }
    }

    override fun dispatchMessage(msg: Message) {
        // When the controller is gone, the message stays in the pending map.
        val data = msg.obj as? WorkerMessage ?: return
        val player = player.get() ?: return

        lock.acquire()
        try {
            pendingByWorker[data.worker]?.remove(data)
        } finally {
            lock.release()
        }

        dispatchOrDefer(player, data)
    }

    fun flushDeferred(worker: VideoDecoderWorker) {
        val player = player.get() ?: return
        // Copied before clearing, because dispatchOrDefer may add still-declined messages back to
        // this same list.
        deferredByWorker[worker]?.toList()?.let { messages ->
            deferredByWorker[worker]?.clear()
            messages.forEach { dispatchOrDefer(player, it) }
        }
    }

    // Messages the player cannot take yet are kept until they are flushed or taken.
    fun dispatchOrDefer(player: PlaybackController, msg: WorkerMessage) {
        if (player.shouldProcess(msg)) {
            player.dispatch(msg)
        } else {
            deferredByWorker.getOrPut(msg.worker) { mutableListOf() }.add(msg)
        }
    }
}
