/*
 * Five fixed ratios; next() returns the reciprocal ratio, so X05 gives X2, X3 gives X03 and X1
 * stays X1.
 */
package app.ui

enum class AspectRatio2(val ratio: Float) {
    X03(0.3333333f),
    X05(0.5f),
    X1(1f),
    X2(2f),
    X3(3f);

    fun next(): AspectRatio2 {
        return when (this) {
            X03 -> X3
            X05 -> X2
            X1 -> X1
            X2 -> X05
            X3 -> X03
        }
    }
}
