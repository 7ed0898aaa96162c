package com.fenriro.sdk.ve.media

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The pool of output buffers a [SingleAudioFormatter] writes into (native side in native-ve-sdk).
 * [status] is the number of free buffers; listeners hear each change of it.
 */
class BufferQueue {

    fun interface StatusListener {
        fun onBufferQueueStatusUpdated(newStatus: Int)
    }

    private val listeners = CopyOnWriteArrayList<StatusListener>()

    private val handle: Long = nativeInit { status -> listeners.forEach { it.onBufferQueueStatusUpdated(status) } }

    val status: Int
        get() = nativeGetStatus(handle)

    fun getHandle(): Long = handle

    fun addListener(listener: StatusListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: StatusListener) {
        listeners.remove(listener)
    }

    private fun nativeInit(onStatus: (Int) -> Unit): Long = NativeBufferQueue.init(onStatus)

    private fun nativeGetStatus(handle: Long): Int = NativeBufferQueue.status(handle)
}
