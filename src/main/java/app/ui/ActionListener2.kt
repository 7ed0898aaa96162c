/*
 * Callback contract with a single no-argument action method for implementers.
 */
package app.ui

interface ActionListener2 {

    fun onAction2()
}
