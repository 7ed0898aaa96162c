/*
 * Callbacks for playback start, state changes and size changes, where the size-change callback
 * does nothing by default.
 */
package playback.sync

import video2.PlaybackState

internal interface PlaybackListener {
    fun onStart()
    fun onPlaybackStateChanged(playbackState: PlaybackState)
    fun onSizeChanged(windowIndex: Int, positionInWindowMs: Int) {}
}
