package app.thread

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

/**
 * A Handler on the looper of the thread that creates it (a [HandlerThreadTask] creates its handler
 * on its own thread). The task is held weakly: once it is gone, [task] is null and subclasses drop
 * the message.
 */
abstract class HandlerBase<T : Any>(task: T) :
    Handler(requireNotNull(Looper.myLooper()) { "HandlerBase needs a looper on this thread" }) {

    private val taskRef = WeakReference(task)

    val task: T?
        get() = taskRef.get()

    companion object {
        /** Upper 32 bits of a long, for a message's int arg; rejoined with [combine]. */
        @JvmStatic
        fun high(value: Long): Int = (value ushr 32).toInt()

        /** Lower 32 bits of a long, for a message's int arg; rejoined with [combine]. */
        @JvmStatic
        fun low(value: Long): Int = value.toInt()

        @JvmStatic
        fun combine(high: Int, low: Int): Long = (high.toLong() shl 32) or (low.toLong() and 0xFFFFFFFFL)

        /** A flag as a message's int arg; read back with [decodeFlag]. */
        @JvmStatic
        fun encodeFlag(flag: Boolean): Int = if (flag) 1 else 0

        @JvmStatic
        fun decodeFlag(value: Int): Boolean = value != 0
    }
}
