/*
 * Keeps decoded frames in a size-bounded LRU cache and registers itself with CacheRegistry when
 * constructed.
 */
package com.fenriro.sdk.ve.media

import android.net.Uri
import android.util.LruCache
import app.render.CacheRegistry
import java.nio.ByteBuffer

class LruFrameCache : FrameCache {
    /**
     * Budget in KiB is one fifth of the heap limit, e.g. 512 MiB gives 104857 KiB.
     */
    private val maxBytes = Runtime.getRuntime().maxMemory() / 1024 / 5

    private val cache = ByteBufferLruCache(maxBytes.toInt())

    init {
        CacheRegistry.register(this)
    }

    override fun clear() {
        cache.evictAll()
    }

    /**
     * Removes keys from a snapshot copy, so the live map is not changed while it is being read.
     */
    override fun invalidate(uri: Uri) {
        cache.snapshot()
            .keys
            .filter { it.uri == uri }
            .forEach { cache.remove(it) }
    }

    override fun get(key: FrameCache.CacheKey): ByteBuffer? = cache[key]

    override fun put(key: FrameCache.CacheKey, value: ByteBuffer) {
        cache.put(key, value)
    }

    private class ByteBufferLruCache(maxSize: Int) :
        LruCache<FrameCache.CacheKey, ByteBuffer>(maxSize) {
        /**
         * Counts size in KiB to match the budget, so buffers under 1 KiB count as zero.
         */
        override fun sizeOf(key: FrameCache.CacheKey, value: ByteBuffer): Int {
            return value.capacity() / 1024
        }
    }
}
