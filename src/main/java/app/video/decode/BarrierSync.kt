package app.video.decode

import com.fenriro.sdk.ve.media.SurfaceEvent
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.Semaphore

internal class BarrierSync : SurfaceEvent.SurfaceLock {
    private val semaphore = Semaphore(1)
    private val barrier = CyclicBarrier(2)

    override fun beginFrame() {
        barrier.await()
    }

    override fun endFrame() {
        // Both sides must reach the barrier before either returns; the barrier resets itself for the next
        // round once both have passed.
        barrier.await()
    }

    override fun lock() {
        semaphore.acquire()
    }

    override fun unlock() {
        semaphore.release()
    }
}
