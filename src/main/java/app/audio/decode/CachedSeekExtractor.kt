/*
 * Wraps a SyncSeekExtractor so that previous and next sync-point lookups are memoized in the
 * shared SeekCache, keyed by uri, video flag, direction and requested time. The extractor is built
 * lazily on the first lookup that misses or bypasses the cache, and close releases it only if it
 * was built.
 */
package app.audio.decode

import android.content.Context
import android.net.Uri
import app.android.isContentUrl
import app.media.CacheKey
import java.io.Closeable

/**
 * Same as [SyncSeekExtractor] but caches results
 */
class CachedSeekExtractor(context: Context, private val uri: Uri, private val isForVideo: Boolean):
    Closeable
{
    private val extractor get() = extractorHolder.value
    private val extractorHolder = lazy(LazyThreadSafetyMode.NONE) {
        SyncSeekExtractor.create(context, uri, isForVideo)
    }
    // Caching is on for content uris and for paths inside the app's files directory; any other
    // path goes straight to the extractor.
    private val cacheEnabled =
        if (uri.isContentUrl()) {
            true
        } else {
            uri.path?.startsWith(context.filesDir.path) == true
        }

    override fun close() {
        // Checking isInitialized avoids creating an extractor only to close it.
        if (extractorHolder.isInitialized()) {
            extractor.close()
        }
    }

    fun previousSyncTime(initialEndUs: Long): Long {
        if (!cacheEnabled) {
            return extractor.findPreviousSync(initialEndUs)
        }
        val key = CacheKey(uri, isForVideo, isNext = false, initialEndUs)
        val result = SeekCache.CACHE.get(key) ?: extractor.findPreviousSync(initialEndUs).also { r ->
            SeekCache.CACHE.put(key, r)
        }
        return result
    }

    fun nextSyncTime(initialStartUs: Long): Long {
        if (!cacheEnabled) {
            return extractor.findNextSync(initialStartUs)
        }
        val key = CacheKey(uri, isForVideo, isNext = true, initialStartUs)
        val result = SeekCache.CACHE.get(key) ?: extractor.findNextSync(initialStartUs).also { r ->
            SeekCache.CACHE.put(key, r)
        }
        return result
    }
}
