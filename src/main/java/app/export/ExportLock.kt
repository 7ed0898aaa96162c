/*
 * Admits one holder at a time through a single-permit semaphore; the frame callbacks do nothing.
 */
package app.export

import com.fenriro.sdk.ve.media.SurfaceEvent
import java.util.concurrent.Semaphore

class ExportLock : SurfaceEvent.SurfaceLock {

    private val semaphore = Semaphore(1)

    override fun lock() {
        // Blocks until the permit is free.
        semaphore.acquire()
    }

    override fun beginFrame() = Unit

    override fun unlock() {
        semaphore.release()
    }

    override fun endFrame() = Unit
}
