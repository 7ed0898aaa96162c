/*
 * Defines a source of editor actions for the music effect timeline.
 */
package app.music.editor2

import com.fenriro.android.sdk.ve.timeline.music.data.MusicEffectTimelineEditorAction

interface MusicEditorActionProvider {
    fun provide(): List<MusicEffectTimelineEditorAction>
}
