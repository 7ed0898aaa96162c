/*
 * Supplies the music timeline's editor actions in a fixed order: add track, add voice recording,
 * effects only when at least one equalizer effect exists, then edit, then delete.
 */
package app.music.editor2

import com.fenriro.android.sdk.ve.timeline.music.data.MusicEffectTimelineEditorAction
import com.fenriro.sdk.core.effects.EqualizerEffect
import video.effect.EffectInfo2 as EqualizerEffectInfo

internal class EqualizerActionProvider(
    private val equalizerEffects: List<EqualizerEffectInfo<EqualizerEffect>>
) : MusicEditorActionProvider {
    override fun provide(): List<MusicEffectTimelineEditorAction> =
        arrayListOf(
            MusicEffectTimelineEditorAction.AddTrack(),
            MusicEffectTimelineEditorAction.AddVoiceRecording()
        ).apply {
            if (equalizerEffects.isNotEmpty()) {
                add(MusicEffectTimelineEditorAction.Effects())
            }
            add(MusicEffectTimelineEditorAction.Edit())
            add(MusicEffectTimelineEditorAction.Delete())
        }
}
