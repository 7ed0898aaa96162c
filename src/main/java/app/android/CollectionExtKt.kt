/*
 * Swaps a collection's contents in place: clear, then add every new element.
 */
package app.android

fun <T> /* app.android. */MutableCollection<T>.replaceAll(newCollection: Collection<T>) {
    clear()
    addAll(newCollection)
}
