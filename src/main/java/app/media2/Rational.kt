package app.media2

import app.math.MathUtils.gcd
import app.math.MathUtils.lcm

/**
 * Represent rational number as two integers.
 * @param numerator probably negative or positive big number.
 * @param denominator can't be 0L. If positive it will not modify [numerator].
 * In other case it will inverse [numerator] sign.
 */
class Rational(numerator: Long = 0, denominator: Long = 1) : Number(), Comparable<Rational> {

    companion object

    val numerator: Long
    val denominator: Long

    /**
     * Both parts are divided by their gcd, and a negative denominator flips both signs; 6/4
     * becomes 3/2. equals and hashCode depend on this normal form.
     */
    init {
        require(denominator != 0L)
        with(gcd(numerator, denominator)) {
            val sign = if (denominator < 0) -1L else 1L
            this@Rational.numerator = numerator / this * sign
            this@Rational.denominator = denominator / this * sign
        }
    }

    override operator fun compareTo(other: Rational): Int {
        return toDouble().compareTo(other.toDouble())
    }

    override fun toByte() = toInt().toByte()
    override fun toDouble() = numerator.toDouble() / denominator.toDouble()
    override fun toFloat() = toDouble().toFloat()
    /**
     * Truncates toward zero; 7/2 gives 3 and -7/2 gives -3.
     */
    override fun toInt() = toDouble().toInt()
    override fun toLong() = toDouble().toLong()
    override fun toShort() = toInt().toShort()

    /** returns (this - other) **/
    operator fun minus(other: Rational): Rational = plus(-other)

    /**
     * Works because init normalizes; Rational(2, 4) equals Rational(1, 2).
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Rational

        if (numerator != other.numerator) return false
        if (denominator != other.denominator) return false

        return true
    }

    /** returns (this + other) */
    operator fun plus(other: Rational): Rational {
        // Adding zero returns the other operand instance itself.
        if (numerator == 0L) return other
        if (other.numerator == 0L) return this
        // Dividing out common factors first keeps intermediates small. 1/6 + 1/4: scdq is 2, n is
        // 2 + 3 = 5, d is 12, giving 5/12.
        val scdp = gcd(numerator, other.numerator)
        val scdq = gcd(denominator, other.denominator)
        val n = numerator / scdp * (other.denominator / scdq) +
                other.numerator / scdp * (denominator / scdq)
        val d = lcm(denominator, other.denominator)
        val nscd = gcd(n, d)
        val first = n / nscd * scdp
        val second = d / nscd
        return Rational(first, second)
    }

    override fun hashCode(): Int {
        var result = numerator.hashCode()
        result = 31 * result + denominator.hashCode()
        return result
    }

    /** returns (this * other) **/
    operator fun times(other: Rational): Rational {
        // Cross-cancels before multiplying. 2/3 * 9/4: scdf is 2, scdg is 3, giving 3/2.
        val scdf = gcd(numerator, other.denominator)
        val scdg = gcd(other.numerator, denominator)
        val n = numerator / scdf * other.numerator / scdg
        val d = denominator / scdg * other.denominator / scdf
        return Rational(n, d)
    }

    /**
     * Returns Rational number opposite this number
     * @return Rational number opposite this number
     */
    operator fun unaryMinus() = Rational(-numerator, denominator)

    /**
     * Prints the decimal value, not the fraction; 1/3 prints as 0.3333333333333333.
     */
    override fun toString(): String {
        return toDouble().toString()
    }

}
