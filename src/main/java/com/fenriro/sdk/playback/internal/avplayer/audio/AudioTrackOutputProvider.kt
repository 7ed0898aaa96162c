/*
 * Supplies the AudioTrack-backed output, a fresh instance per call.
 */
package com.fenriro.sdk.playback.internal.avplayer.audio

class AudioTrackOutputProvider : AudioOutputProvider {

    override fun provide(): AudioTrackOutput = AudioTrackOutput()
}
