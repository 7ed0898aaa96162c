/*
 * Contract that maps any object to a colour packed as an Int.
 */
package app.editor

interface ColorGenerator {
    fun generateColor(randomizer: Any): Int
}
