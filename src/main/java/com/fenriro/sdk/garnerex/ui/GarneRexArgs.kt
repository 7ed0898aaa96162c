/*
 * Parcelable argument bundle carrying an audio-track observation flag, an optional last TrackData,
 * an EffectFilter track type and a minimum track duration in milliseconds.
 */
package com.fenriro.sdk.garnerex.ui

import android.os.Parcelable
import com.fenriro.sdk.core.data.TrackData
import kotlinx.parcelize.Parcelize
import app.media.gallery.EffectFilter

@Parcelize
data class GarneRexArgs(
    val observeActiveAudioTrack: Boolean,
    val lastTrack: TrackData?,
    val trackType: EffectFilter,
    val minTrackDurationMs: Long,
) : Parcelable {
    companion object
}
