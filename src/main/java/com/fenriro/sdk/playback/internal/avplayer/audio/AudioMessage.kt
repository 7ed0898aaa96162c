/*
 * Messages for an audio worker: start, stop, a sync carrying a latch, one frame's decode
 * parameters, the list of sources, and the speed-effect timeline.
 */
package com.fenriro.sdk.playback.internal.avplayer.audio

import com.fenriro.sdk.playback.internal.avplayer.audio.AudioPlaybackManager.AudioSource
import effect.timed.SpeedTimedEffect
import app.audio.decode.AudioFrameParams
import java.util.concurrent.CountDownLatch

internal sealed class AudioMessage {

    object StartMessage : AudioMessage()

    object StopMessage : AudioMessage()

    /**
     * A sender can await the latch; it opens only once the receiver counts it down.
     */
    data class SyncMessage(val latch: CountDownLatch) : AudioMessage()

    data class FrameMessage(val frame: AudioFrameParams) : AudioMessage()

    data class SetAudiosMessage(val audios: List<AudioSource>) : AudioMessage()

    data class SetTimelineMessage(val timeline: Iterable<SpeedTimedEffect>) : AudioMessage()
}
