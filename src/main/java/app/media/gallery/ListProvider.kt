/*
 * Declares a provider that returns a list of strings on demand.
 */
package app.media.gallery

interface ListProvider {
    fun provide(): List<String>
}
