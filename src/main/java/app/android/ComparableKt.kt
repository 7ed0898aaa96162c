/*
 * Returns the smaller or larger of two Rationals; on a tie, returns a.
 */
package app.android

import app.media2.Rational

fun minOf(a: Rational, b: Rational): Rational {
    if (a > b) return b
    return a
}


fun maxOf(a: Rational, b: Rational): Rational {
    if (a < b) return b
    return a
}
