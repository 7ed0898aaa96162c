package com.fenriro.sdk.playback.internal.avplayer.audio

/** Makes the audio output of one playback. */
fun interface AudioOutputProvider {
    fun provide(): AudioOutput
}
