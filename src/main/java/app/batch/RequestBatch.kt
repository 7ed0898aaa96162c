package app.batch

import android.os.Handler
import com.facebook.GraphRequest
import java.util.AbstractList
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger

class RequestBatch : AbstractList<GraphRequest> {
    /**
     * Each instance takes the next value of a shared AtomicInteger, so ids differ even across
     * threads; the first batch gets 1.
     */
    val batchId: String = idCounter.incrementAndGet().toString()

    val callbacks: MutableList<Callback> = ArrayList<Callback>()
    val requests: MutableList<GraphRequest>
    private var timeout = 0
    var tag: String?
        private set

    /**
     * Listener registered on a batch.
     */
    interface Callback {
        fun onBatchStarted(batch: RequestBatch)
    }

    /**
     * Callback that also receives progress values.
     */
    interface ProgressCallback : Callback {
        /**
         * @param batch the batch being executed
         * @param current the current value of the progress indicator
         * @param max the maximum value for the progress indicator
         */
        fun onBatchProgress(batch: RequestBatch, current: Long, max: Long)
    }

    var handler: Handler? = null

    val batchContext: BatchContext?
        /**
         * Returns the batch context object for the batch.
         * @return batch context object
         */
        get() = fetchBatchContext()

    /**
     * Initializes a new instance of RequestBatch with the specified collection of GraphRequest
     * objects.
     * @param requests a Collection of GraphRequest objects to add to the batch
     */
    constructor(requests: Collection<GraphRequest>) {
        // The input is copied, so later changes to the caller's collection do not affect the
        // batch.
        this.requests = ArrayList(requests)
        tag = null
    }

    /**
     * Initializes a new instance of RequestBatch with the specified GraphRequest objects.
     * @param requests the GraphRequest objects to add to the batch
     */
    constructor(vararg requests: GraphRequest) {
        this.requests = ArrayList(requests.asList())
        tag = null
    }

    val dependencies: List<BatchResponse>?
        get() = fetchDependencies()

    private fun fetchDependencies(): List<BatchResponse>? {
        return GraphRequest.Companion.i(this)
    }

    /**
     * The connection timeout for the batch.
     * @return the connection timeout for the batch
     */
    fun getTimeout(): Int = timeout


    private fun fetchBatchContext(): BatchContext? {
        return GraphRequest.Companion.l(this)
    }

    override fun removeAt(index: Int): GraphRequest {
        return requests.removeAt(index)
    }

    override fun set(index: Int, element: GraphRequest): GraphRequest {
        return requests.set(index, element)
    }

    override fun add(index: Int, element: GraphRequest) {
        requests.add(index, element)
    }

    override fun add(element: GraphRequest): Boolean {
        return requests.add(element)
    }

    override fun clear() {
        requests.clear()
    }

    /**
     * AbstractList builds contains, indexOf, lastIndexOf and remove on get and size, so they
     * reflect requests.
     */
    override fun contains(element: GraphRequest?): Boolean {
        return super.contains(element)
    }

    /**
     * Adds a callback to the batch unless it is already registered.
     * @param callback the callback to add
     */
    fun addCallback(callback: Callback) {
        // Repeat registrations are ignored; sameness follows the callback's equals.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback)
        }
    }

    override fun indexOf(element: GraphRequest?): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: GraphRequest?): Int {
        return super.lastIndexOf(element)
    }

    override fun get(index: Int): GraphRequest {
        return requests.get(index)
    }

    override fun remove(element: GraphRequest?): Boolean {
        return super.remove(element)
    }

    override val size: Int
        get() = requests.size

    companion object {
        private val idCounter = AtomicInteger()
    }
}
