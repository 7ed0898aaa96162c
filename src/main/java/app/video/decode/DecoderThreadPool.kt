package app.video.decode

import android.os.Process
import app.audio.decode.VideoDecoderWorker
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs decoder workers on a shared pool; the active worker's thread gets an elevated
 * priority while the other threads run at default priority.
 */
class DecoderThreadPool(parallelWorkerCount: Int) {

    // One thread more than the number of parallel workers
    private val executor = Executors.newFixedThreadPool(parallelWorkerCount + 1)
    private val threadIdsByWorker = ConcurrentHashMap<Int, Int>()

    // Id of the worker whose thread gets the elevated priority, -1 if none
    private val activeWorkerId = AtomicInteger(-1)

    // Submits a worker once and makes the given id the active one.
    fun submitWorker(workerId: Int, worker: VideoDecoderWorker) {
        // Prevent double submission
        if (worker.id in threadIdsByWorker.keys) return

        // -1 until the worker's thread reports its tid
        threadIdsByWorker[worker.id] = -1

        // The workerId argument, not worker.id, becomes active; the worker's thread reads it at
        // start to pick its priority.
        activeWorkerId.set(workerId)

        executor.submit { runWorker(worker, this) }
    }

    // Switches priority without stopping the thread
    fun activate(workerId: Int) {
        // If the thread has not reported its tid yet, nothing is boosted here, but runWorker still
        // checks activeWorkerId when it starts.
        setActivePriority(workerId)
    }

    fun removeWorker(worker: VideoDecoderWorker) {
        if (activeWorkerId.get() == worker.id) {
            activeWorkerId.set(-1) // Slot becomes free again
        }
        // The thread itself is not stopped; only its priority is reset.
        resetPriority(worker.id)
        // Dropping the entry lets the same worker id be submitted again.
        threadIdsByWorker.remove(worker.id)
    }

    fun shutdown() {
        threadIdsByWorker.clear()
        // shutdown() lets running decode() calls finish; it does not interrupt them.
        executor.shutdown()
    }

    private fun setActivePriority(workerId: Int) {
        // 1. Set this worker as the active one
        val previous = activeWorkerId.getAndSet(workerId)
        if (previous != workerId) resetPriority(previous)

        // 2. Boost only this thread
        threadIdsByWorker[workerId]?.let { tid ->
            if (tid != -1) Process.setThreadPriority(tid, -15)
        }
    }

    private fun resetPriority(workerId: Int) {
        threadIdsByWorker[workerId]?.let { tid ->
            if (tid != -1) Process.setThreadPriority(tid, 0)
        }
    }

    /**
     * A copy, so later submits and removals do not change the returned set.
     */
    val submittedIds: Set<Int>
        get() = threadIdsByWorker.keys.toSet()

    companion object {
        private fun runWorker(worker: VideoDecoderWorker, pool: DecoderThreadPool) {
            val workerId = worker.id
            Thread.currentThread().name = "VideoDecoderWorker_thread_${workerId}"

            // Register TID
            pool.threadIdsByWorker[workerId] = Process.myTid()

            // The active worker runs at -15, any other at 0.
            if (workerId == pool.activeWorkerId.get()) {
                // Without a tid this call applies to the calling thread. Lower values mean higher
                // priority, so -15 ranks above the default 0.
                Process.setThreadPriority(-15)
            } else {
                Process.setThreadPriority(0)
            }

            // Runs the worker on this thread
            worker.decode()
        }
    }
}
