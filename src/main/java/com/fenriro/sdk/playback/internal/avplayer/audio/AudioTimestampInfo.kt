/*
 * Mutable holder that OboeAudioOutput passes to the native position query, which refreshes all
 * four fields in place. @Keep retains it through code shrinking.
 */
package com.fenriro.sdk.playback.internal.avplayer.audio

import androidx.annotation.Keep

@Keep
internal data class AudioTimestampInfo(
    var framesRead: Long,
    var framesAvailable: Int,
    var bufferSize: Int,
    var latencyFrames: Long,
) {
    fun set(
        framesRead: Long,
        framesAvailable: Int,
        bufferSize: Int,
        latencyFrames: Long,
    ) {
        this.framesRead = framesRead
        this.framesAvailable = framesAvailable
        this.bufferSize = bufferSize
        this.latencyFrames = latencyFrames
    }
}
