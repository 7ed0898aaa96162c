package com.fenriro.sdk.core.effects

/**
 * A voice effect applied to an audio track through an FFmpeg filter graph.
 */
interface EqualizerEffect {
    /**
     * The graph passed to FFmpeg's -af option.
     */
    val filterGraph: String
}
