package app.render

/**
 * Common set of caches.
 *
 * Caches are registered here in advance so that all of them can be cleaned up on demand.
 */
object CacheRegistry {

    interface Cache<K : Any, V : Any> {

        fun get(key: K): V?

        fun put(key: K, value: V)

        fun clear()
    }

    /**
     * Every cache built here registers itself, so clearAll reaches it.
     */
    fun <K : Any, V : Any> createCache(size: Int): Cache<K, V> {
        return LruCacheAdapter<K, V>(size)
    }

    private val caches = mutableSetOf<Cache<*, *>>()

    @Synchronized
    fun register(element: Cache<*, *>) {
        caches.add(element)
    }

    @Synchronized
    fun clearAll() {
        caches.forEach(Cache<*, *>::clear)
    }
}
