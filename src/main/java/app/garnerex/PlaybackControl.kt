/*
 * Starts and stops playback and exposes the playing state as a StateFlow.
 */
package app.garnerex

import kotlinx.coroutines.flow.StateFlow

interface PlaybackControl {
    fun start()

    fun stop()

    fun observePlaying(): StateFlow<Boolean>
}
