/*
 * Both functions build a NamedValue from the given name in the same way.
 */
package app.naming

fun /* app.naming. */ofName(name: String) = NamedValue(name)

fun /* app.naming. */fromName(name: String) = NamedValue(name)
