/*
 * Three states for the load-more row: hidden, button, progress.
 */
package garnerex.ui

sealed class LoadMoreState {
    object Idle : LoadMoreState()
    object Ready : LoadMoreState()
    object Loading : LoadMoreState()
}
