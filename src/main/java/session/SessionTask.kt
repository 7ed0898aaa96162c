package session

import app.media.gallery.CacheFileProvider
import java.io.File

internal abstract class SessionTask<T>(private val sessionParamsProvider: CacheFileProvider) {
    /**
     * The provider is asked on every call, so the task never caches the file.
     */
    protected fun getSessionFile(): File = sessionParamsProvider.getFile()
    fun execute() {
        onExecute()
    }

    abstract fun onExecute()
}
