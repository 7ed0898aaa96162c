/*
 * Serves the main, IO and default coroutine dispatchers through one object that forwards each
 * request to the DispatcherProvider held in its private provider field. That field starts as a
 * DefaultDispatcherProvider, which hands back the standard kotlinx Dispatchers.Main,
 * Dispatchers.IO and Dispatchers.Default.
 */
package app.render

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * Serves coroutine dispatchers configured for the app.
 */
object AppDispatchers {
    /**
     * Marked volatile so that a provider written on one thread is seen by the getters on other
     * threads.
     */
    @Volatile
    private var provider: DispatcherProvider = DefaultDispatcherProvider()

    /**
     * Each accessor reads the provider at call time instead of caching a dispatcher, so it always
     * reflects the current field value.
     */
    fun getMainDispatcher(): CoroutineDispatcher =
        provider.getMainDispatcher()

    fun getIoDispatcher(): CoroutineDispatcher =
        provider.getIoDispatcher()

    val defaultDispatcher: CoroutineDispatcher
        get() = provider.getDefaultDispatcher()

    /**
     * Abstraction that AppDispatchers delegates to for each of the three dispatchers it exposes.
     */
    interface DispatcherProvider {
        fun getMainDispatcher(): CoroutineDispatcher
        fun getIoDispatcher(): CoroutineDispatcher
        fun getDefaultDispatcher(): CoroutineDispatcher
    }


    /**
     * Captures the kotlinx dispatchers once, at construction, and returns the same instances on
     * every call.
     */
    private class DefaultDispatcherProvider : DispatcherProvider {
        private val scope: MainCoroutineDispatcher = Dispatchers.Main
        private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
        private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
        private val unconfinedDispatcher: CoroutineDispatcher = Dispatchers.Unconfined

        /**
         * Narrows the return type to MainCoroutineDispatcher, which Kotlin allows for an override.
         */
        override fun getMainDispatcher(): MainCoroutineDispatcher {
            return scope
        }

        override fun getIoDispatcher(): CoroutineDispatcher {
            return ioDispatcher
        }

        override fun getDefaultDispatcher(): CoroutineDispatcher {
            return defaultDispatcher
        }
    }
}
