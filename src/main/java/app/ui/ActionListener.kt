/*
 * Single callback interface for an action that takes no arguments and returns nothing.
 */
package app.ui

interface ActionListener {
    fun onAction()
}
