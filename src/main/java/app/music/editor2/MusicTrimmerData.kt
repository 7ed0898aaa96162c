package app.music.editor2

import com.fenriro.sdk.core.effects.n_2

/**
 * A data class, so equality and copy cover all three fields.
 */
data class MusicTrimmerData(
    val fadeEffect: n_2,
    val playbackDuration: Long,
    val volume: Float
)
