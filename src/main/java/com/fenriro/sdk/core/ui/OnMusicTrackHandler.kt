package com.fenriro.sdk.core.ui

import com.fenriro.sdk.core.data.TrackData

/**
 * Implemented by the host of the audio browser (its parent fragment or activity) to receive the
 * track the user picked.
 */
interface OnMusicTrackHandler {
    fun onTrackSelected(trackData: TrackData?)
}
