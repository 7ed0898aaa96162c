/*
 * Minimal start, stop and update contract for a countdown.
 */
package camera

interface CountdownController {
    fun start()
    fun stop()
    fun update()
}
