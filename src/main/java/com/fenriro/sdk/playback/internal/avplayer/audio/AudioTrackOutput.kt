/*
 * AudioOutput backed by an Android AudioTrack in stream mode, sized from the RecordingParams
 * sample rate, frame alignment and sample size. Writes do not block. written counts the bytes the
 * track took, and hasSpace compares that with the frames the play head has passed.
 */
package com.fenriro.sdk.playback.internal.avplayer.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import app.media.RecordingParams
import java.nio.ByteBuffer

class AudioTrackOutput : AudioOutput {

    /**
     * Frame alignment times sample rate, which is one second of audio in bytes.
     */
    private val bufferSize = RecordingParams.getFrameAlignment().toLong() * RecordingParams.getSampleRate()

    private val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build()

    private val audioFormat = AudioFormat.Builder()
            .setEncoding(RecordingParams.getSampleSize())
            .setSampleRate(RecordingParams.getSampleRate())
            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
            .build()

    private val audioTrackBufferSize = AudioTrack.getMinBufferSize(
            RecordingParams.getSampleRate(),
            AudioFormat.CHANNEL_OUT_STEREO,
            RecordingParams.getSampleSize()
    ).coerceAtLeast(bufferSize.toInt() / 4)

    private val audioTrack: AudioTrack = AudioTrack(
            audioAttributes,
            audioFormat,
            audioTrackBufferSize,
            AudioTrack.MODE_STREAM,
            AudioManager.AUDIO_SESSION_ID_GENERATE
    )

    /**
     * Bytes accepted since the last flush. Only flush lowers it; hasSpace subtracts the bytes the
     * track has already played.
     */
    private var written = 0L

    /**
     * playbackHeadPosition counts frames played and returns to zero on flush.
     */
    override val position get() = audioTrack.playbackHeadPosition.toLong()

    @Volatile
    private var playing = false

    override fun setPlaying(playing: Boolean) {
        if (this.playing == playing) return
        this.playing = playing
        if (this.playing) {
            audioTrack.play()
        } else {
            audioTrack.pause()
        }
    }

    override fun hasSpace(): Boolean =
            written - position * RecordingParams.getFrameAlignment() < audioTrackBufferSize

    fun isPlaying(): Boolean = playing

    override fun flush() {
        // AudioTrack ignores flush while it is playing, so the track is paused first and restarted
        // afterwards if it was playing.
        audioTrack.pause()
        audioTrack.flush()
        written = 0L
        if (isPlaying()) {
            audioTrack.play()
        }
    }

    override fun release() = audioTrack.release()

    override fun write(data: ByteBuffer) {
        // A non-blocking write returns the bytes taken, which may be fewer than remaining, and
        // advances the buffer by that amount.
        written += audioTrack.write(data, data.remaining(), AudioTrack.WRITE_NON_BLOCKING).toLong()
    }
}
