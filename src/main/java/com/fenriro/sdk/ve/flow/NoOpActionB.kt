package com.fenriro.sdk.ve.flow

/**
 * No-op action
 */
internal class NoOpActionB : () -> Unit {
    /**
     * Does nothing; stands in where a () -> Unit is required.
     */
    override fun invoke() {
        // Ignore
    }
}
