package app.thread

import android.os.Process
import java.util.concurrent.ThreadFactory

/**
 * A [ThreadFactory] whose threads first set their own [Process] priority,
 * clamped to -19..19, and then run the given task.
 */
class PriorityThreadFactory(private val priority: Int) : ThreadFactory {
    override fun newThread(r: Runnable?): Thread =
        Thread {
            // myTid is read inside the new thread, so only that thread's priority changes, never
            // the caller's.
            Process.setThreadPriority(Process.myTid(), priority.coerceIn(-19, 19))
            // A null runnable yields a thread that only sets its priority.
            r?.run()
        }
}
