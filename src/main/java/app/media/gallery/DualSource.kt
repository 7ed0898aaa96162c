package app.media.gallery

/**
 * Exposes primary and secondary Session controls, plus reset().
 */
interface DualSource {
    fun getPrimaryControl(): Session
    fun getSecondaryControl(): Session
    fun reset()
}
