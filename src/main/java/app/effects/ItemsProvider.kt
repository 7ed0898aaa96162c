/*
 * Single-method source that supplies TypefaceEntry items on demand.
 */
package app.effects

import app.style.TypefaceEntry

fun interface ItemsProvider {
	fun getItems(): List<TypefaceEntry>
}
