package app.editor

import android.content.Context
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread
import com.fenriro.sdk.ve.thumbs.a_2
import com.fenriro.sdk.ve.thumbs.j_2

// Creates, caches by name and releases thumbnail collector handlers.
internal class ThumbCollectorRegistry(private val context: Context) {

    private val thumbCollectors = mutableMapOf<String, a_2>()

    fun releaseAll() {
        thumbCollectors.values.forEach { collector ->
            collector.H()
            collector.t()
        }
        // Cleared after releasing, so a later request for the same name starts a new thread.
        thumbCollectors.clear()
    }

    fun getOrCreateCollector(
        name: String,
        messageHandler: j_2,
        finishListener: (() -> Unit)? = null
    ): a_2 {
        // One collector per name; a repeated name reuses it and keeps its first message handler.
        val collector = thumbCollectors.getOrPut(name) {
            ThumbCollectorThread(context, messageHandler).startAndGetHandler() as a_2
        }
        // Runs on every call, including for a reused collector.
        collector.O(finishListener)
        return collector
    }

}
