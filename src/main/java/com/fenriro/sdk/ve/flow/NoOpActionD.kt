package com.fenriro.sdk.ve.flow

/**
 * No-op action
 */
internal class NoOpActionD : () -> Unit{
    /**
     * Does nothing; stands in where a () -> Unit is required.
     */
    override fun invoke() {
        // noop
    }
}
