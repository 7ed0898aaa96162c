/*
 * Callback for receiving a toggled boolean state from a control.
 */
package app.ui

interface BooleanListener {
    fun onToggled(value: Boolean)
}
