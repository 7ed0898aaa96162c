package app.garnerex

import com.fenriro.sdk.garnerex.domain.TrackCategory

internal sealed class ContentData {
    data class Categories(val category: TrackCategory?) : ContentData()

    data class Tracks(val category: TrackCategory?) : ContentData()

    /**
     * Singleton with no category, unlike Categories or Tracks holding a null one.
     */
    object Empty : ContentData()
}
