/*
 * Single-method callback, usable as a lambda, that receives a new intensity value as a Float.
 */
package app.render

fun interface IntensityListener {
    fun onIntensityChanged(intensity: Float)
}
