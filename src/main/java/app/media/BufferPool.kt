/*
 * Fixed set of reusable direct buffers addressed by slot index: dequeueBuffer blocks until a slot
 * is free, and releaseBuffer returns the slot.
 */
package app.media

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingDeque

class BufferPool(limit: Int) : MediaBufferPool {
    private val buffers = arrayOfNulls<ByteBuffer>(limit)
    private val freeIndices: LinkedBlockingDeque<Int> = LinkedBlockingDeque(buffers.indices.toList())

    override fun dequeueBuffer(size: Int): MediaBufferPool.MediaBuffer {
        val idx = freeIndices.takeFirst()
        // An empty or too-small slot gets a new native-order buffer; a larger one is reused with
        // its limit cut.
        if (buffers[idx]?.capacity()?.let { it < size } != false) {
            buffers[idx] = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder())
        }
        val buf = requireNotNull(buffers[idx])
        buf.limit(size)
        return MediaBufferPool.MediaBuffer(idx, buf)
    }

    override fun releaseBuffer(index: Int) {
        // The front is taken next, so slots are reused last-in first-out.
        freeIndices.putFirst(index)
    }

    override fun isAvailable() = freeIndices.peek() != null
}
