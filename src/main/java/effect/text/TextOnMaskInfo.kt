/*
 * An immutable value that pairs an area name with text and a packed color integer.
 */
package effect.text

data class TextOnMaskInfo(
    val area: String,
    val text: String,
    val color: Int
)
