/*
 * Hands out the activity's ViewModelStore on demand, reading it only when invoked.
 */
package com.fenriro.sdk.ve.flow

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
