/*
 * Receives one boolean each time visibility changes, true meaning visible.
 */
package app.ui

interface VisibilityCallback {
    fun onVisibilityChanged(isVisible: Boolean)
}
