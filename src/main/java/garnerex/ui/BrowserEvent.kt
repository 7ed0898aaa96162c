package garnerex.ui

import app.garnerex.ChosenItem
import app.garnerex.TrackResult
import app.belnoro.DurationTrackData

sealed class BrowserEvent {

    object Open : BrowserEvent()

    object Close : BrowserEvent()

    object Cancel : BrowserEvent()

    object Back : BrowserEvent()

    /**
     * replaceExisting defaults to false; BrowserAction.OpenCategory has no default.
     */
    data class OpenCategory(
        val data: ChosenItem.CategoryItem,
        val replaceExisting: Boolean = false,
    ) : BrowserEvent()

    object Resume : BrowserEvent()

    object Init : BrowserEvent()

    data class PerformSearch(val query: String) : BrowserEvent()

    object ClearSearch : BrowserEvent()

    data class TogglePlayback(val track: DurationTrackData) : BrowserEvent()

    /**
     * categoryTitle exists only on this event; BrowserAction.StartDownloadingTrack carries the
     * track alone.
     */
    data class StartDownloadingTrack(
        val track: DurationTrackData,
        val categoryTitle: String,
    ) : BrowserEvent()

    data class FinishDownloadingTrack(val track: DurationTrackData) : BrowserEvent()

    object Load : BrowserEvent()

    object Retry : BrowserEvent()

    object Skip : BrowserEvent()

    object Pause : BrowserEvent()

    object Select : BrowserEvent()

    object Deselect : BrowserEvent()

    /**
     * Carries the same TrackResult as BrowserAction.SetLoadingStatus.
     */
    data class SetLoadingStatus(val status: TrackResult) : BrowserEvent()

}
