package app.export

import com.fenriro.sdk.ve.media.h_2
import java.util.concurrent.Semaphore

class ExportLock : h_2.a_2 {

    /**
     * A single permit, so a second lock() blocks until unlock() is called.
     */
    private val semaphore = Semaphore(1)

    override fun lock() {
        semaphore.acquire()
    }

    override fun a() = Unit

    override fun unlock() {
        semaphore.release()
    }

    override fun b() = Unit
}
