/*
 * Holds two cooperating threads: AudioPlaybackThread (built with the sync, the frame sink and an
 * output from the provider) and AudioPlaybackThread2 (built with the context and an
 * AudioListener). The listener connects them. Frames, clear and sync requests coming out of the
 * renderer go to the output thread. Interrupts and the sync timestamp go to sync, and the playback
 * position comes from the output thread. Both threads are started during construction. Public
 * calls forward sources, speed effects, sync and shutdown to the renderer, and mute to the output
 * thread.
 */
package com.fenriro.sdk.playback.internal.avplayer.audio

import android.content.Context
import android.net.Uri
import android.os.ParcelUuid
import playback.sync.AudioSync
import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.core.effects.FadeEffect
import effect.timed.SpeedTimedEffect
import app.media.AudioSample
import app.player.FrameSink
import app.timeline.TimelineEffect
import app.media2.Rational
import java.util.UUID
import java.util.concurrent.CountDownLatch

class AudioPlaybackManager(
    context: Context,
    audioListener: FrameSink?,
    sync: AudioSync,
    outputProvider: AudioOutputProvider,
) {

    /**
     * Timeline entry for one audio clip. Its normal-speed duration always equals effectDurationMs,
     * and it never carries an equalizer.
     */
    data class AudioSource(
        override val uuid: ParcelUuid,
        override val playUri: Uri,
        override val startOnSourceMs: Long,
        override val effectDurationMs: Long,
        override val startOnTimelineMs: Long,
        override val volume: Float,
        override val fadeEffect: FadeEffect,
        val isSpeedAffected: Boolean,
    ) : TimelineEffect {

        private val uri: Uri = playUri

        override val normalSpeedEffectDurationMs: Long = effectDurationMs

        override val equalizerEffect: EqualizerEffect? = null

        companion object {
            /** Orders sources by their start on the timeline. */
            fun comparator(): Comparator<AudioSource> = compareBy { it.startOnTimelineMs }

            /**
             * Takes the duration from the source's normal-speed duration and always sets
             * isSpeedAffected to false. The source's equalizer is not kept, since AudioSource
             * always reports null.
             */
            fun fromSource(source: TimelineEffect) = AudioSource(
                uuid = source.uuid,
                playUri = source.playUri,
                startOnSourceMs = source.startOnSourceMs,
                effectDurationMs = source.normalSpeedEffectDurationMs,
                startOnTimelineMs = source.startOnTimelineMs,
                volume = source.volume,
                fadeEffect = source.fadeEffect,
                isSpeedAffected = false,
            )

            /**
             * Built once with the companion: a random uuid, an empty Uri, 1 ms long, starting at
             * Int.MAX_VALUE ms on the timeline, full volume and no fade.
             */
            val default = AudioSource(
                uuid = ParcelUuid(UUID.randomUUID()),
                Uri.EMPTY,
                0,
                1,
                Int.MAX_VALUE.toLong(),
                1f,
                FadeEffect.EMPTY,
                false,
            )
        }
    }

    private var sources: List<AudioSource>? = null

    /**
     * The start callback reads renderer only when it is invoked, not when the lambda is created.
     */
    private val thread = AudioPlaybackThread(sync, audioListener, { renderer.requestStart() }, outputProvider.provide()).also { it.start() }
    private val listener = object : AudioListener() {
        override fun onClear() = thread.shutdown()
        override fun onFrame(frame: AudioSample) = thread.submit(frame)
        override fun onInterrupt() = sync.interrupt()
        override fun onSync(latch: CountDownLatch) = thread.stopPlayback(latch)
        // Rational(-1) is reported when no timestamp is available.
        override fun syncTimestamp(): Rational = sync.awaitTimestamp() ?: Rational(-1)
        override fun playbackTimestamp(): Rational = thread.currentPosition() ?: Rational(-1)
    }
    /**
     * Declared after listener, which it receives; the listener forwards frames, syncs and the stop
     * to thread and timestamps to sync.
     */
    private val renderer: AudioPlaybackThread2 = AudioPlaybackThread2(context, listener).apply { start() }

    fun stop() {
        renderer.requestShutdown()
    }

    /**
     * Blocks the caller until the latch is counted down; the listener hands that latch to
     * thread.stopPlayback.
     */
    fun flushSync() {
        val latch = CountDownLatch(1)
        renderer.requestSync(latch)
        latch.await()
    }

    fun setSources(value: List<AudioSource>?) {
        // An equal list is not resent. A null list is stored as null but sent as an empty list, so
        // null followed by emptyList() still forwards twice.
        if (sources == value) return
        sources = value
        renderer.setAudios(value ?: emptyList())
    }

    /**
     * Muting pauses the output thread (setPlaying(false)); the renderer keeps running.
     */
    fun setMuted(value: Boolean) = thread.setPlaying(!value)
    fun setEffects(value: Iterable<SpeedTimedEffect>) = renderer.setTimeline(value)
}
