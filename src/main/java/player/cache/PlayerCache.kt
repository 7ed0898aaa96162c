package player.cache

import android.content.Context
import android.util.Log

import he.s_2
import he.u_2

import java.io.File

import oc.c_2

object PlayerCache {
    @Volatile
    private var cache: u_2? = null

    @JvmStatic
    fun releaseCache() {
        try {
            if (cache != null) {
                // If A() throws, cache keeps its instance and the error is only logged.
                cache!!.A()
                cache = null
            }
        } catch (e: Exception) {
            Log.e("BetterPlayerCache", "$e")
        }
    }

    fun getCache(context: Context, maxSize: Long): u_2? {
        if (cache == null) {
            // Double-checked locking with @Volatile builds a single instance, so a later maxSize
            // is ignored.
            synchronized(PlayerCache::class.java) {
                if (cache == null) {
                    cache = u_2(
                        File(context.cacheDir, "betterPlayerCache"),
                        s_2(maxSize),
                        c_2(context)
                    )
                }
            }
        }
        return cache
    }
}
