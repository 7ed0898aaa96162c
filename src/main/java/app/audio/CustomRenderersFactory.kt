/*
 * Configures ExoPlayer's audio output so that decoded audio is resampled and also copied to a
 * listener. The factory is its own AudioProcessorChain. buildAudioSink hands `this` to
 * DefaultAudioSink, which takes the processor array from getAudioProcessors. Each call returns a
 * new SonicAudioProcessor followed by the one shared TeeAudioProcessor, so the tee passes
 * resampled buffers to audioSinkListener. The chain does not change speed, pitch or skip-silence.
 */
package app.audio

import android.content.Context
import app.media.RecordingParams
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.audio.AudioCapabilities
import com.google.android.exoplayer2.audio.AudioProcessor
import com.google.android.exoplayer2.audio.AudioProcessorChain
import com.google.android.exoplayer2.audio.DefaultAudioSink
import com.google.android.exoplayer2.audio.SonicAudioProcessor
import com.google.android.exoplayer2.audio.TeeAudioProcessor

class CustomRenderersFactory(
        context: Context,
        audioSinkListener: TeeAudioProcessor.AudioBufferSink
) : DefaultRenderersFactory(context), AudioProcessorChain {

    /**
     * One sink instance per factory, returned in every array from getAudioProcessors().
     */
    private val audioSink = TeeAudioProcessor(audioSinkListener)

    /**
     * Order matters: the tee comes after the Sonic processor, so the listener receives audio
     * already converted to the RecordingParams rate rather than the source rate.
     */
    override fun getAudioProcessors() : Array<AudioProcessor> {
        return arrayOf(
                SonicAudioProcessor()
                        .apply {
                            // Sample rate is read from RecordingParams each time getAudioProcessors() runs.
                            setOutputSampleRateHz(RecordingParams.getSampleRate())
                        },
                audioSink
        )
    }

    /**
     * Replaces the default sink only to install this factory as the processor chain. The float and
     * playback-params flags pass through unchanged, and enableOffload maps true to 1 and false to
     * 0.
     */
    override fun buildAudioSink(
            context: Context,
            enableFloatOutput: Boolean,
            enableAudioTrackPlaybackParams: Boolean,
            enableOffload: Boolean
    ): DefaultAudioSink {
        return DefaultAudioSink.Builder()
                .setAudioCapabilities(AudioCapabilities.getCapabilities(context))
                .setAudioProcessorChain(this)
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .setOffloadMode(if (enableOffload) 1 else 0)
                .build()
    }

    /**
     * getMediaDuration, applyPlaybackParameters and applySkipSilenceEnabled return their argument
     * unchanged; getSkippedOutputFrameCount always returns 0.
     */
    override fun getMediaDuration(playoutDuration: Long): Long = playoutDuration

    override fun applyPlaybackParameters(playbackParameters: PlaybackParameters): PlaybackParameters = playbackParameters

    override fun getSkippedOutputFrameCount(): Long = 0

    override fun applySkipSilenceEnabled(skipSilenceEnabled: Boolean): Boolean = skipSilenceEnabled
}
