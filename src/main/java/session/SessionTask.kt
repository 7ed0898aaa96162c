/*
 * Base for tasks whose subclass work runs on refresh and reads a provider's file.
 */
package session

import app.media.gallery.CacheFileProvider
import java.io.File

abstract class SessionTask<T>(private val sessionParamsProvider: CacheFileProvider) {
    /**
     * The getter asks the provider again on every access instead of caching the File.
     */
    protected val sessionFile: File get() = sessionParamsProvider.file
    fun refresh() {
        onExecute()
    }

    abstract fun onExecute()
}
