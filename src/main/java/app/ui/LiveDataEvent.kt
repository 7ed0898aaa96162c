/*
 * Sets a fresh one-shot Unit event; setValue must be called on the main thread.
 */
package app.ui

import androidx.lifecycle.MutableLiveData

fun MutableLiveData<Event<Unit>>.triggerEvent() {
    value = Event(Unit)
}
