package app.video.decode

import com.fenriro.sdk.ve.media.h_2
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.Semaphore

class BarrierSync : h_2.a_2 {
    private val semaphore = Semaphore(1)
    private val barrier = CyclicBarrier(2)

    override fun a() {
        barrier.await()
    }

    override fun b() {
        // Both sides must reach the barrier before either returns; b() then resets it for the next
        // round.
        barrier.await()
        barrier.reset()
    }

    override fun lock() {
        semaphore.acquire()
    }

    override fun unlock() {
        semaphore.release()
    }
}
