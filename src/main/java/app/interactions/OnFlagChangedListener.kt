/*
 * Single-method callback for a boolean flag, usable as a lambda.
 */
package app.interactions

fun interface OnFlagChangedListener {
    fun onFlagChanged(flag: Boolean)
}
