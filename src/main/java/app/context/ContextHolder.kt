/*
 * Keeps the latest Context and pushes each new one to every registered listener.
 */
package app.context

import android.content.Context
import java.util.concurrent.CopyOnWriteArraySet

class ContextHolder {
    @Volatile
    private var context: Context? = null

    private val listeners = CopyOnWriteArraySet<ContextListener>()

    fun addListener(listener: ContextListener) {
        // A listener added after a context was set gets that context at once, before it joins the
        // set.
        context?.let { listener.onContextChanged(it) }
        listeners += listener
    }

    fun clearContext() {
        context = null
    }

    fun setContext(context: Context) {
        this.context = context

        listeners.forEach { it.onContextChanged(context) }
    }
}
