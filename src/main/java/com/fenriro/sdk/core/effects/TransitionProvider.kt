package com.fenriro.sdk.core.effects

/**
 * Builds the effect an editor list item stands for.
 */
interface TransitionProvider<T> {
    fun provide(): T
}
