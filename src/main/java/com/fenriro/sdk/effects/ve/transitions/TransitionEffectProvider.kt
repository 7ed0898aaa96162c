package com.fenriro.sdk.effects.ve.transitions

import com.fenriro.sdk.core.effects.TransitionProvider

/**
 * A transition offered between two clips: its id, the effect class and the list item's resources.
 */
interface TransitionEffectProvider<T> : TransitionProvider<T> {
    val id: String
    val clazz: Class<out T>
    val thumbRes: Int
    val iconRes: Int
    val titleRes: Int
}
