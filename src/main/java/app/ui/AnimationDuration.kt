/*
 * Named animation lengths, each carrying its duration in milliseconds.
 */
package app.ui

enum class AnimationDuration(
    val millis: Int
) {
    NONE(0),
    SHORT(200),
    NORMAL(500),
    LONG(1000),
}
