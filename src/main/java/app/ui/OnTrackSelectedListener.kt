/*
 * Narrows the SDK track handler to a track-selection callback that may receive null.
 */
package app.ui

import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.ui.OnMusicTrackHandler

interface OnTrackSelectedListener : OnMusicTrackHandler {
    override fun onTrackSelected(track: TrackData?)
}
