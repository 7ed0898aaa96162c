/*
 * Contract for a one-off vibration lasting the given milliseconds.
 */
package app.media2

interface Vibrating {

    fun vibrate(durationMillis: Long)

}
