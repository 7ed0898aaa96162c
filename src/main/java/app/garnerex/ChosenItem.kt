package app.garnerex

import app.belnoro.DurationTrackData
import com.fenriro.sdk.garnerex.domain.TrackCategory

/**
 * Sealed, so an exhaustive when over ChosenItem must handle both Track and Category.
 */
internal sealed class ChosenItem {

    data class Track(
        val durationTrackData: DurationTrackData,
        val isPlaying: Boolean,
        val isDownloading: Boolean
    ) : ChosenItem()

    data class Category(
        val trackCategory: TrackCategory
    ) : ChosenItem()
}
