package app.media

import java.nio.ByteBuffer

interface MediaBufferPool {
    /**
     * index identifies this buffer when it is handed back through releaseBuffer.
     */
    data class MediaBuffer(val index: Int, val data: ByteBuffer)

    /**
     * Acquire a buffer from the pool.
     * The buffer is given back by calling [releaseBuffer]
     */
    fun dequeueBuffer(size: Int): MediaBuffer

    /**
     * Return the buffer to pool
     */
    fun releaseBuffer(index: Int)

    fun isAvailable(): Boolean
}
