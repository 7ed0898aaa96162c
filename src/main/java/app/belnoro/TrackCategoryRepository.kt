/*
 * Declares how category lists and paged track lists are loaded with an optional sort and text
 * filter. clear and observeNewData default to doing nothing, and loadTracks pages by offset and
 * limit.
 */
package app.belnoro

import app.garnerex.Result
import app.media.gallery.EffectFilter
import app.media.gallery.SortOrder
import com.fenriro.sdk.garnerex.domain.TrackCategory

interface TrackCategoryRepository {
    fun clear() {}

    fun observeNewData(onNewDataAvailable: () -> Boolean) {}

    suspend fun loadCategories(
        category: TrackCategory? = null,
        sortOder: SortOrder? = SortOrder.NONE,
        filter: String = ""
    ): Result<List<TrackCategory>>

    fun isLoading(): Boolean

    suspend fun loadTracks(
        category: TrackCategory?,
        type: EffectFilter,
        sortOder: SortOrder?,
        filter: String,
        offset: Int,
        limit: Int
    ): Result<List<DurationTrackData>>
}
