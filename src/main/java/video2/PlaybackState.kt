/*
 * Lists the stages a player reports: idle, loading, playing and finished.
 */
package video2

enum class PlaybackState {

    IDLE,
    LOADING,
    PLAYING,
    FINISHED
}
