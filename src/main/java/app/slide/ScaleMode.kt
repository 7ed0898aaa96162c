package app.slide

/**
 * Slide size mode.
 *
 * @property SCALE_INSIDE `bitmap height / bitmap width` to `viewport height / viewport width`.
 */
enum class ScaleMode {
    SCALE_INSIDE,

    SCALE_BALANCED,

    SCALE_OUTSIDE
}
