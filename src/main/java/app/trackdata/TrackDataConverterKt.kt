/*
 * Copies id, title, uri and artist into a TrackData, with uri becoming localUri.
 */
package app.trackdata

import app.belnoro.DurationTrackData
import com.fenriro.sdk.core.data.TrackData

internal fun DurationTrackData.toTrackData() = TrackData(
    id = this.id,
    title = this.title,
    localUri = this.uri,
    artist = this.artist
)
