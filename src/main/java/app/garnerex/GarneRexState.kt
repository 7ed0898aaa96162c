/*
 * Groups in one value the load status, shown content, search query, selected and downloaded tracks
 * and last chosen item.
 */
package app.garnerex

import app.belnoro.DurationTrackData

data class GarneRexState(
    val loadingStatus: TrackResult,
    val contentData: ContentData,
    val query: String,
    val selectedTrack: DurationTrackData?,
    val downloadedTrack: DurationTrackData?,
    val lastChosenItem: ChosenItem?
)
