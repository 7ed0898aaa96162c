/*
 * Unit-returning action whose invoke has no effect at all.
 */
package com.fenriro.sdk.ve.flow

internal class NoOpActionA : () -> Unit {

    override fun invoke() {
        // Do nothing
    }
}
