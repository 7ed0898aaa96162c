/*
 * Holds a fade effect, playback duration and volume as one value.
 */
package app.music.editor2

import com.fenriro.sdk.core.effects.FadeEffect

data class MusicTrimmerData(
    val fadeEffect: FadeEffect,
    val playbackDuration: Long,
    val volume: Float
)
