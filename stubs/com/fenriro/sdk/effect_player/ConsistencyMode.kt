// Stand-in for com.fenriro.sdk.effect_player.ConsistencyMode of the native face-AR SDK: whether
// drawing waits for face tracking of the pushed frame.
package com.fenriro.sdk.effect_player

enum class ConsistencyMode {
    SYNCHRONOUS, SYNCHRONOUS_WHEN_EFFECT_LOADED, ASYNCHRONOUS_INCONSISTENT, ASYNCHRONOUS_CONSISTENT
}
