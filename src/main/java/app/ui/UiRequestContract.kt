/*
 * Contract for obtaining a value of type T for a host of type V. createRequest returns Content
 * when the value is available at once, or RequestUi carrying an Intent for launch to start. The
 * default cancel does nothing.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.lang.ref.WeakReference

interface UiRequestContract<out T, V> {
    fun createRequest(context: Context, extras: Bundle): RequestResult<T>?

    fun launch(hostComponent: WeakReference<V>, intent: Intent, block: (T) -> Unit)

    fun cancel(hostComponent: WeakReference<V>) {
        // do nothing in default implementation
    }

    sealed class RequestResult<out T> {
        data class RequestUi<T>(val intent: Intent): RequestResult<T>()

        data class Content<out T>(val content: T): RequestResult<T>()
    }
}
