/*
 * Shared by every CachedSeekExtractor, mapping lookup keys to found sync times.
 */
package app.audio.decode

import app.media.CacheKey
import app.render.CacheRegistry

object SeekCache {
    val CACHE = CacheRegistry.createCache<CacheKey, Long>(20000)
}
