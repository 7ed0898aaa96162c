/*
 * Keeps one handler per name, started on its first request and reused afterwards. Each request
 * overwrites the handler's finish listener, and releaseAll resets and releases every cached
 * handler before emptying the cache.
 */
package app.editor

import android.content.Context
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread
import com.fenriro.sdk.ve.thumbs.CollectorHandler
import com.fenriro.sdk.ve.thumbs.ThumbHandler

// Creates, caches by name and releases thumbnail collector handlers.
internal class ThumbCollectorRegistry(private val context: Context) {

    private val thumbCollectors = mutableMapOf<String, CollectorHandler>()

    fun releaseAll() {
        thumbCollectors.values.forEach { collector ->
            collector.reset()
            collector.release()
        }
        // Emptying the cache lets later requests start fresh collectors under the same names.
        thumbCollectors.clear()
    }

    fun getOrCreateCollector(
        name: String,
        messageHandler: ThumbHandler,
        finishListener: (() -> Unit)? = null
    ): CollectorHandler {
        // On a cache hit, messageHandler is ignored and the handler keeps the one it was created
        // with.
        val collector = thumbCollectors.getOrPut(name) {
            ThumbCollectorThread(context, messageHandler).startAndGetHandler()
        }
        // Runs on hits too, so the most recent caller's listener, or null, replaces any earlier
        // one.
        collector.setFinishListener(finishListener)
        return collector
    }

}
