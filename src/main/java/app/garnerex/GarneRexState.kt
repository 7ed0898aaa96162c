package app.garnerex

import app.belnoro.DurationTrackData

/**
 * Immutable snapshot of browser state; change it by copy, not mutation.
 */
internal data class GarneRexState(
    val loadingStatus: TrackResult,
    val contentData: ContentData,
    val searchQuery: String,
    val selectedTrack: DurationTrackData?,
    val downloadedTrack: DurationTrackData?,
    val lastChosenItem: ChosenItem?
)
