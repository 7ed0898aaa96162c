package com.fenriro.sdk.garnerex.ui

import android.os.Parcelable
import com.fenriro.sdk.core.data.TrackData
import kotlinx.parcelize.Parcelize
import track.TrackType

/**
 * lastTrack may be null; every other property must be set.
 */
@Parcelize
data class GarneRexArgs(
    val observeActiveAudioTrack: Boolean,
    val lastTrack: TrackData?,
    val trackType: TrackType,
    val minTrackDurationMs: Long,
) : Parcelable {
    companion object
}
