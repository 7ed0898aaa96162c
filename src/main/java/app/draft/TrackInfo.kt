package app.draft

import com.fenriro.sdk.core.data.TrackData

/**
 * All values are in milliseconds; durationMs is the segment end minus its start.
 */
internal data class TrackInfo(
    val trackData: TrackData,
    val startOffsetMs: Long,               // Start offset on timeline
    val startOffsetMsOnSource: Long,       // Start offset on source
    val durationMs: Long,                  // Effect duration
)
