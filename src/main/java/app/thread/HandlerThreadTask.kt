package app.thread

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch

/**
 * A thread with its own looper. [preRun] runs on the thread before its handler is created and
 * messages are handled; [postRun] runs on it after the looper has quit.
 */
abstract class HandlerThreadTask<H : Handler>(name: String) : Thread(name) {

    private val started = CountDownLatch(1)

    @Volatile
    private var handlerOrNull: H? = null

    /** The handler made by [createHandler]; only valid once [startAndGetHandler] has returned. */
    val handler: H
        get() = checkNotNull(handlerOrNull) { "$name has no handler" }

    /** Called on this thread, with its looper prepared. */
    protected abstract fun createHandler(): H

    protected open fun preRun() {}

    protected open fun postRun() {}

    final override fun run() {
        Looper.prepare()
        try {
            preRun()
            handlerOrNull = createHandler()
        } finally {
            started.countDown()
        }
        Looper.loop()
        postRun()
    }

    /**
     * Starts the thread and waits until [preRun] has finished and the handler exists. Throws when
     * [preRun] or [createHandler] failed.
     */
    fun startAndGetHandler(): H {
        start()
        started.await()
        return handler
    }

    /** Quits the looper after the messages already due; callable from any thread. */
    fun quit() {
        handlerOrNull?.looper?.quitSafely()
    }

    /**
     * Quits the looper and, when called from another thread, waits until [postRun] has finished.
     */
    open fun shutdown() {
        quit()
        if (currentThread() !== this) {
            join()
        }
    }
}
