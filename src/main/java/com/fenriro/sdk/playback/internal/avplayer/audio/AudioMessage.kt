package com.fenriro.sdk.playback.internal.avplayer.audio

import com.fenriro.sdk.playback.internal.avplayer.audio.AudioPlayer.AudioSource
import effects.AudioEffect
import frames.AudioFrameParams
import java.util.concurrent.CountDownLatch

internal sealed class AudioMessage {

    object StartMessage : AudioMessage()

    object StopMessage : AudioMessage()

    /**
     * The latch lets the sender block until the receiver counts it down.
     */
    data class SeekTo(val latch: CountDownLatch) : AudioMessage()

    data class OnFrameReceived(val frame: AudioFrameParams) : AudioMessage()

    data class Prepare(val audios: List<AudioSource>) : AudioMessage()

    data class SetSpeedEffects(val effects: Iterable<AudioEffect>) : AudioMessage()
}
