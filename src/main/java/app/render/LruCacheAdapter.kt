/*
 * Wraps android.util.LruCache behind CacheRegistry.Cache and registers each new instance so that
 * CacheRegistry.clearAll can evict it.
 */
package app.render

import android.util.LruCache

/**
 * Adapter for Android's LruCache
 */
internal class LruCacheAdapter<K : Any, V : Any>(size: Int) : CacheRegistry.Cache<K, V> {
    private val lruCache: LruCache<K, V>

    init {
        lruCache = LruCache(size)
        // The registry holds each adapter in its set and has no removal, so every adapter stays
        // referenced for the life of the process.
        CacheRegistry.register(this)
    }

    override fun get(key: K): V? = lruCache[key]

    override fun put(key: K, value: V) {
        lruCache.put(key, value)
    }

    override fun clear() {
        lruCache.evictAll()
    }
}
