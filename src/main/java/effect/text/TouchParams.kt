/*
 * An immutable touch sample made of x and y coordinates and a Long identifier.
 */
package effect.text

data class TouchParams(
    val x: Float,
    val y: Float,
    val id: Long,
)
