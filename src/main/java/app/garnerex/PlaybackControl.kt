package app.garnerex

import kotlinx.coroutines.flow.f0_2

interface PlaybackControl {
    fun start()

    fun stop()

    /**
     * Playing state is reported here, not returned by start or stop.
     */
    fun observePlaying(): f0_2<Boolean>
}
