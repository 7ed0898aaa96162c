/*
 * Debounces interest searches: each new query cancels the pending one, waits taskDelayMs on the
 * main thread, then resolves and posts to queryResult. Only the last query within the delay is
 * looked up.
 */
package app.interactions

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.editor2.QueryResolver
import app.effects.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class InterestQueryViewModel(
    private val interestLoader: QueryResolver,
    private val taskDelayMs: Long
) : BaseViewModel() {

    private var searchJob: Job? = null
    val queryResult: MutableLiveData<InterestResult> = MutableLiveData()

    fun search(query: String?) {
        // A null or empty query is ignored and leaves any pending search running.
        if (!query.isNullOrEmpty()) {
            searchJob?.cancel()
            searchJob = viewModelScope.launch(Dispatchers.Main) {
                delay(taskDelayMs)
                queryResult.value = interestLoader.resolve(query)
            }
        }
    }
}
