package app.extensions

import androidx.lifecycle.LiveData

/**
 * Returns a mediator that relays every non-null value of this [LiveData].
 */
fun <T> LiveData<T>.toMediator(): ObservableLiveData<T> = ObservableLiveData<T>().apply {
    r(this@toMediator) {
        // Null values from the source are dropped here and never relayed.
        it?.let {
            q(it)
        }
    }
}
