/*
 * Pairs an Effect with flags saying whether it is checked and uncheckable.
 */
package com.fenriro.sdk.core.effects

data class CheckableEffect(
    val effect: Effect,
    val checked: Boolean,
    val uncheckable: Boolean
)
