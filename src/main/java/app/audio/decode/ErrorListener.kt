package app.audio.decode

/**
 * Told when a decode or encode step fails.
 */
fun interface ErrorListener {
    fun onError(throwable: Throwable)
}
