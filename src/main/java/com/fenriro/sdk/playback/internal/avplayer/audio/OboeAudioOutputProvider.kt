/*
 * Creates a new OboeAudioOutput each time provide is called.
 */
package com.fenriro.sdk.playback.internal.avplayer.audio

class OboeAudioOutputProvider : AudioOutputProvider {

    override fun provide(): OboeAudioOutput = OboeAudioOutput()
}
