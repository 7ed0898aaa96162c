/*
 * Lists the inputs the browser screen can receive as a sealed hierarchy: events without data are
 * singleton objects, the rest are data classes compared by value. Several mirror BrowserAction
 * cases but differ in shape, such as OpenCategoryEvent defaulting replaceExisting to false where
 * OpenCategory requires it.
 */
package garnerex.ui

import app.garnerex.ChosenItem
import app.garnerex.TrackResult
import app.belnoro.DurationTrackData

sealed class BrowserEvent {

    object OpenLocal : BrowserEvent()

    object LocalTracksUpdated : BrowserEvent()

    object Cancel : BrowserEvent()

    object Back : BrowserEvent()

    data class OpenCategoryEvent(
        val data: ChosenItem.CategoryItem,
        val replaceExisting: Boolean = false,
    ) : BrowserEvent()

    object Resume : BrowserEvent()

    object Init : BrowserEvent()

    data class PerformSearchEvent(val query: String) : BrowserEvent()

    object ClearTrack : BrowserEvent()

    data class TogglePlayback(val track: DurationTrackData) : BrowserEvent()

    /**
     * prefix exists only on this event; BrowserAction.StartDownloadingTrack carries the
     * track alone.
     */
    data class StartDownloadingTrackEvent(
        val track: DurationTrackData,
        val prefix: String,
    ) : BrowserEvent()

    data class ApplyTrack(val track: DurationTrackData) : BrowserEvent()

    object LoadMore : BrowserEvent()

    object Retry : BrowserEvent()

    object RetryLoad : BrowserEvent()

    object Pause : BrowserEvent()

    object ResumePlayback : BrowserEvent()

    object PausePlayback : BrowserEvent()

    /**
     * Carries the same TrackResult payload as BrowserAction.SetLoadingStatus.
     */
    data class SetLoadingStatusEvent(val status: TrackResult) : BrowserEvent()

}
