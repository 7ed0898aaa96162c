/*
 * Holds one playable track's identity, location, length, origin and optional artist, with
 * factories that fill in the id and the source.
 */
package app.belnoro

import android.net.Uri
import java.util.UUID

/**
 * [DurationTrackData] is a data class holding information about track: title, uri, duration, artist etc.
 */
data class DurationTrackData constructor(
    val id: UUID,
    val title: String,
    val uri: Uri,
    val durationMs: Long,
    val source: TrackSource,
    val artist: String?
) {
    companion object {
        /**
         * Each factory call draws a new random UUID, so two tracks built from identical arguments
         * are still unequal under the data class equals.
         */
        fun createLocal(
            title: String,
            uri: Uri,
            durationMs: Long,
            artist: String? = null,
        ): DurationTrackData =
            DurationTrackData(UUID.randomUUID(), title, uri, durationMs, TrackSource.LOCAL, artist)

        fun createRemote(
            title: String,
            uri: Uri,
            durationMs: Long,
            artist: String? = null,
        ): DurationTrackData =
            DurationTrackData(UUID.randomUUID(), title, uri, durationMs, TrackSource.REMOTE, artist)
    }
}
