package app.render

/**
 * Effect events listener.
 */
fun interface EventListener {
    /**
     * Bundled effect was activated event.
     */
    fun onEffectActivated(effect: String)
}
