/*
 * Holds one shared cache from CacheRegistry.createCache(5000), mapping CacheKey values to Long
 * durations.
 */
package app.media

import app.render.CacheRegistry

internal object DurationCache {
    private val cache: CacheRegistry.Cache<CacheKey, Long> =
        CacheRegistry.createCache(5000)

    fun getCache(): CacheRegistry.Cache<CacheKey, Long> {
        return cache
    }
}
