/*
 * Represents the user's last choice: either a track with its playing and downloading flags, or a
 * track category.
 */
package app.garnerex

import app.belnoro.DurationTrackData
import com.fenriro.sdk.garnerex.domain.TrackCategory

sealed class ChosenItem {

    data class TrackItem(
        val track: DurationTrackData,
        val isPlaying: Boolean,
        val isDownloading: Boolean
    ) : ChosenItem()

    data class CategoryItem(
        val trackCategory: TrackCategory
    ) : ChosenItem()
}
