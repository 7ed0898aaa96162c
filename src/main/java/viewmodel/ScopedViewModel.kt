/*
 * Keeps one ViewModel per activity, holding a fragmentState that outside code can read but only
 * this class can set. The value is reset to null when the ViewModel is cleared. viewModelFor
 * fetches the instance from the activity's ViewModelStore through the factory, so repeated calls
 * for one activity return the same object until that store is cleared.
 */
package viewmodel

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.l_2
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider

class ScopedViewModel: ViewModel() {

    var fragmentState: l_2? = null
        private set

    override fun onCleared() {
        super.onCleared()
        fragmentState = null
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        val factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Ignores modelClass and returns a new ScopedViewModel whatever class is
                // requested.
                return ScopedViewModel() as T
            }
        }

        fun viewModelFor(activity: FragmentActivity): ScopedViewModel {
            val viewModel: ScopedViewModel by ViewModelLazy(
                ScopedViewModel::class,
                { activity.viewModelStore },
                { factory }
            )
            return viewModel
        }
    }
}
