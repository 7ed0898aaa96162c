/*
 * Wraps an Android LruCache and stores a separate expiry time per key, using the elapsed-realtime
 * clock. put stamps each key with now plus expirationTimeMs, and get removes and hides any value
 * whose stamp has passed. The backing cache's removal callback deletes stamps.
 */
package app.cache

import android.os.SystemClock
import android.util.LruCache

class ExpiringLruCache<K : Any, V : Any>(
    private val maxSize: Int,
    private val expirationTimeMs: Long,
) {

    private inner class BackingLruCache : LruCache<K, V>(maxSize) {
        override fun entryRemoved(evicted: Boolean, key: K, oldValue: V, newValue: V?) {
            removeExpiry(key)
        }
    }

    private val expiryTimes = HashMap<K, Long>(maxSize)
    private val lruCache = BackingLruCache()

    private fun now() = SystemClock.elapsedRealtime()

    /**
     * If a key has no stamp, the result is 0, so get treats its value as expired.
     */
    private fun getExpiryTime(key: K): Long = expiryTimes[key] ?: 0L

    private fun removeValue(key: K) = lruCache.remove(key)

    private fun removeExpiry(key: K) = expiryTimes.remove(key)

    @Synchronized
    fun get(key: K): V? {
        return lruCache[key]?.let { value ->
            if (now() >= getExpiryTime(key)) {
                removeValue(key)
                null
            } else {
                value
            }
        }
    }

    @Synchronized
    fun put(key: K, value: V): V? {
        val oldValue = lruCache.put(key, value)
        // This stamp must be written after lruCache.put, because replacing a key fires
        // entryRemoved, which clears the old stamp.
        expiryTimes[key] = now() + expirationTimeMs
        return oldValue
    }
}
