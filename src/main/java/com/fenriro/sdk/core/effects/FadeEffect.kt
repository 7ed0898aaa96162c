package com.fenriro.sdk.core.effects

/**
 * Contains data for fade in / fade out effects
 * @property fadeInDurationMs Duration of fade in effect, in milliseconds
 * @property fadeOutDurationMs Duration of fade out effect, in milliseconds
 */
data class FadeEffect(
    val fadeInDurationMs: Long,
    val fadeOutDurationMs: Long
) {
    companion object {
        @JvmStatic
        val EMPTY = FadeEffect(0L, 0L)
    }
}
