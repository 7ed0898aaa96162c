package models

import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect

/**
 * The track [effect] was made from, as the track picker shows it.
 */
fun toPickerTrack(effect: EditorMusicEffect): TrackData =
    TrackData(effect.uuid.uuid, effect.sourceTitle, effect.sourceUri, effect.sourceArtist)
