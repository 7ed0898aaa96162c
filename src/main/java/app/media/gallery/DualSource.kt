/*
 * Exposes two nullable Session controls, primary and secondary, plus a reset operation.
 */
package app.media.gallery

interface DualSource {
    val primaryControl: Session?
    val secondaryControl: Session?
    fun reset()
}
