/*
 * Reports track loading state as a list, a load-more list, an ApiException, or progress with a
 * retry flag.
 */
package app.garnerex

sealed class TrackResult {
  data class Success(val trackList: List<ChosenItem>) : TrackResult()
  data class SuccessLoadMore(val trackList: List<ChosenItem>) : TrackResult()
  data class Error(val error: ApiException) : TrackResult()
  data class InProgress(val isRetry: Boolean) : TrackResult()
}
