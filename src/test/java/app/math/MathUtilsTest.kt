package app.math

import org.junit.Assert.assertEquals
import org.junit.Test

class MathUtilsTest {

    @Test
    fun divisorsAndMultiplesAreNeverNegative() {
        assertEquals(2L, MathUtils.gcd(-6, 4))
        assertEquals(2L, MathUtils.gcd(6, -4))
        assertEquals(5L, MathUtils.gcd(0, 5))
        assertEquals(12L, MathUtils.lcm(4, 6))
        assertEquals(12L, MathUtils.lcm(-4, 6))
        assertEquals(0L, MathUtils.lcm(0, 6))
    }
}
