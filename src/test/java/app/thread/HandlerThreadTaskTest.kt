package app.thread

import android.os.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HandlerThreadTaskTest {

    private class Task : HandlerThreadTask<Task.Worker>("TestTask") {
        val threads: MutableList<Thread> = Collections.synchronizedList(mutableListOf())
        val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
        val handled = CountDownLatch(1)

        override fun createHandler() = Worker(this)

        override fun preRun() {
            threads += Thread.currentThread()
            events += "preRun"
        }

        override fun postRun() {
            threads += Thread.currentThread()
            events += "postRun"
        }

        class Worker(task: Task) : HandlerBase<Task>(task) {
            override fun handleMessage(msg: Message) {
                val task = task ?: return
                task.threads += Thread.currentThread()
                task.events += "message ${combine(msg.arg1, msg.arg2)}"
                task.handled.countDown()
            }
        }
    }

    @Test
    fun runsItsWorkOnItsOwnThreadAndStopsOnShutdown() {
        val task = Task()
        val handler = task.startAndGetHandler()
        assertSame(task.handler, handler)

        val stamp = 0x1_2345_6789L
        handler.sendMessage(handler.obtainMessage(1, HandlerBase.high(stamp), HandlerBase.low(stamp)))
        assertTrue(task.handled.await(5, TimeUnit.SECONDS))

        task.shutdown()

        assertFalse(task.isAlive)
        assertEquals(listOf("preRun", "message $stamp", "postRun"), task.events)
        assertTrue(task.threads.all { it === task })
    }
}
