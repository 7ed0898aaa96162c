/*
 * Builds the music editor's action provider, which is always an EqualizerActionProvider over the
 * given equalizer effects.
 */
package app.music.editor2

import com.fenriro.sdk.core.effects.EqualizerEffect
import video.effect.EffectInfo2 as EqualizerEffectInfo

internal fun createMusicEditorActionProvider(
    equalizerEffects: List<EqualizerEffectInfo<EqualizerEffect>>,
): MusicEditorActionProvider {
    return EqualizerActionProvider(equalizerEffects)
}
