/*
 * Describes what the content area shows: categories or tracks for an optional category, or
 * nothing.
 */
package app.garnerex

import com.fenriro.sdk.garnerex.domain.TrackCategory

sealed class ContentData {
    data class CategoriesData(val category: TrackCategory?) : ContentData()

    data class TracksData(val category: TrackCategory?) : ContentData()

    object EmptyData : ContentData()
}
