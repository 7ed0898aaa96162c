package app.math

import kotlin.math.abs

object MathUtils {

    /**
     * Greatest common divisor, never negative: gcd(-6, 4) is 2 and gcd(0, 5) is 5.
     */
    @JvmStatic
    fun gcd(a: Long, b: Long): Long {
        var x = abs(a)
        var y = abs(b)
        while (y != 0L) {
            val rest = x % y
            x = y
            y = rest
        }
        return x
    }

    /**
     * Least common multiple, never negative: lcm(4, 6) is 12; 0 when either value is 0.
     */
    @JvmStatic
    fun lcm(a: Long, b: Long): Long {
        if (a == 0L || b == 0L) return 0L
        return abs(a / gcd(a, b) * b)
    }
}
