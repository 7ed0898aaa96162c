/*
 * Pairs an ArEffect with selection flags; only isDownloading can change in place.
 */
package com.fenriro.sdk.core.effects

import com.fenriro.sdk.alvevo.data.source.model.ArEffect

data class CheckableArEffect(
    val arEffect: ArEffect,
    val checked: Boolean = false,
    val uncheckable: Boolean = true,
    var isDownloading: Boolean = false,
)
