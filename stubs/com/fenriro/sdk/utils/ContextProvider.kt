// Stand-in for com.fenriro.sdk.utils.ContextProvider of the native face-AR SDK: holds the
// application context the native side reads assets through.
package com.fenriro.sdk.utils

import android.content.Context

object ContextProvider {
    var context: Context? = null
        private set

    @JvmStatic
    fun setContext(context: Context) {
        this.context = context.applicationContext
    }
}
