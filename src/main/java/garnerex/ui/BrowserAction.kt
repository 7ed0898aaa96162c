/*
 * Defines the closed set of actions for the browser screen, each a data class or singleton object
 * carrying only what that step needs. RetryLastOperation wraps a BrowserEvent, so a retry holds
 * the event it replays rather than another action.
 */
package garnerex.ui

import app.garnerex.ChosenItem
import app.garnerex.TrackResult
import app.belnoro.DurationTrackData
import com.fenriro.sdk.garnerex.domain.TrackCategory

sealed class BrowserAction {
    data class OpenCategory(
        val data: ChosenItem.CategoryItem,
        val replaceExisting: Boolean,
    ) : BrowserAction()

    object Refresh : BrowserAction()

    data class PerformSearch(val query: String) : BrowserAction()

    object Dismiss : BrowserAction()

    /**
     * category is nullable, so a page load can be requested without one, with status carried
     * alongside.
     */
    data class LoadMoreTracks(
        val category: TrackCategory?,
        val status: TrackResult,
    ) : BrowserAction()

    data class SetLoadingStatus(val status: TrackResult) : BrowserAction()

    data class SetSelectedTrack(val track: DurationTrackData?) : BrowserAction()

    data class StartDownloadingTrack(val track: DurationTrackData) : BrowserAction()

    data class FinishDownloadingTrack(val track: DurationTrackData) : BrowserAction()

    data class RetryLastOperation(val actionToRetry: BrowserEvent) : BrowserAction()
}
