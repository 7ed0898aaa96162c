/*
 * Searches for a substring, ignoring case by default, by delegating to Kotlin's contains.
 */
package app.android

fun /* app.android. */CharSequence.containsText(query: CharSequence, ignoreCase: Boolean = true): Boolean {
    return contains(query, ignoreCase)
}
