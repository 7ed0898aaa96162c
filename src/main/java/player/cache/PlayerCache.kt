/*
 * Keeps one process-wide ExoPlayer SimpleCache in a folder under the app cache directory. The
 * cache is created lazily with least-recently-used eviction and is released on request, after
 * which the next getCache builds a new instance.
 */
package player.cache

import android.content.Context
import android.util.Log

import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache

import java.io.File

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider

object PlayerCache {
    @Volatile
    private var cache: SimpleCache? = null

    @JvmStatic
    fun releaseCache() {
        try {
            if (cache != null) {
                // If release() throws, cache keeps its instance and the error is only logged.
                cache!!.release()
                cache = null
            }
        } catch (e: Exception) {
            Log.e("BetterPlayerCache", "$e")
        }
    }

    /**
     * Uses double-checked locking: the volatile field lets the unlocked check see a published
     * instance. maxSize takes effect only when the cache is created, so later calls ignore it.
     */
    fun getCache(context: Context, maxSize: Long): SimpleCache? {
        if (cache == null) {
            synchronized(PlayerCache::class.java) {
                if (cache == null) {
                    // SimpleCache permits only one live instance per folder, which is why a single
                    // instance is shared here.
                    cache = SimpleCache(
                        File(context.cacheDir, "betterPlayerCache"),
                        LeastRecentlyUsedCacheEvictor(maxSize),
                        StandaloneDatabaseProvider(context)
                    )
                }
            }
        }
        return cache
    }
}
