package app.ui

import com.fenriro.sdk.core.data.TrackData

interface OnTrackSelectedListener {
    /**
     * track may be null, so implementations must handle a missing track.
     */
    fun onTrackSelected(track: TrackData?)
}
