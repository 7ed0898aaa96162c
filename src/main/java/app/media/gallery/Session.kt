/*
 * Serializable record of a session's type, its recorded video details and an optional music track.
 */
package app.media.gallery

import app.media.VideoDetails
import com.fenriro.sdk.core.data.TrackData
import java.io.Serializable

data class Session(
    val type: SessionType,
    val videoRecords: List<VideoDetails>,
    val musicTrack: TrackData?
) : Serializable
