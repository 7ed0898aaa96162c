package analytics

/**
 * Hands each logged event to the listener it was initialised with. Events logged before
 * [initialize] are dropped.
 */
object Analytics {

    interface AnalyticsListener {
        fun report(event: AnalyticsEvent)
    }

    @Volatile
    private var listener: AnalyticsListener? = null

    fun initialize(listener: AnalyticsListener) {
        this.listener = listener
    }

    fun sendEvent(event: AnalyticsEvent) {
        listener?.report(event)
    }
}
