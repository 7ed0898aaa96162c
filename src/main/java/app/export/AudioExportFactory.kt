/*
 * Builds the audio encoder for an export, starting a new ExportAudioThread on each call that mixes
 * the standalone audio effects with the videos' own audio, with speed changes applied to the video
 * audio and fades to the standalone audio.
 */
package app.export

import android.content.Context
import app.audio.encode.AudioEncoder
import app.audio.encode.EncoderFactory
import app.timeline.TimelineEffect
import com.fenriro.sdk.ve.media.buildFadeEffects
import com.fenriro.sdk.ve.media.buildSpeedEffects
import effect.timed.SpeedTimedEffect

/**
 * This class provides method to create encoder to export audio from source data
 */
class AudioExportFactory(
    private val context: Context,
    private val audioEffects: List<TimelineEffect>,
    private val videoAudios: List<TimelineEffect>,
    private val speedEffects: Iterable<SpeedTimedEffect>
) : EncoderFactory {

    /**
     * The thread is started before it is returned, so the caller gets an encoder that is already
     * running.
     */
    override fun createEncoder(encoder: AudioEncoder.Sink, listener: AudioEncoder.Listener): AudioEncoder =
        ExportAudioThread(
            context = context,
            audios = audioEffects + videoAudios,
            encoder = encoder,
            listener = listener,
            audioFormatters = videoAudios.buildSpeedEffects(speedEffects) + audioEffects.buildFadeEffects()
        ).apply { start() }
}
