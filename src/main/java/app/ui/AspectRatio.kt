package app.ui

/**
 * Width-to-height ratio of a gallery item; DEFAULT (square) is used when the real shape is not
 * known yet.
 */
enum class AspectRatio(val ratio: Float) {
    X1(1f);

    companion object {
        val DEFAULT = X1

        fun defaultRatio(): Float = DEFAULT.ratio
    }
}
