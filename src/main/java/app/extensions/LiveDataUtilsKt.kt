package app.extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Returns a mediator that relays every non-null value of this [LiveData].
 */
fun <T> LiveData<T>.toMediator(): ObservableLiveData<T> = ObservableLiveData<T>().apply {
    addSource(this@toMediator) {
        // Null values from the source are dropped here and never relayed.
        it?.let {
            value = it
        }
    }
}

/**
 * The same object, exposed read-only.
 */
fun <T> MutableLiveData<T>.toLiveData(): LiveData<T> = this
