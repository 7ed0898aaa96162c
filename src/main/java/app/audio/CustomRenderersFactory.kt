package app.audio

import android.content.Context
import app.media.RecordingParams
import com.google.android.exoplayer2.q1_2
import lc.c_2
import nc.f_2
import nc.g_2
import nc.k0_2
import nc.l0_2
import nc.z_2

class CustomRenderersFactory(
        context: Context,
        audioSinkListener: l0_2.a_2
) : c_2(context), z_2.c_2 {

    /**
     * One sink instance per factory, returned in every array from c().
     */
    private val audioSink = l0_2(audioSinkListener)

    override fun c() : Array<g_2> {
        return arrayOf(
                k0_2()
                        .apply {
                            // Sample rate is read from RecordingParams each time c() runs.
                            g(RecordingParams.getSampleRate())
                        },
                audioSink
        )
    }

    override fun h(
            context: Context,
            enableFloatOutput: Boolean,
            enableAudioTrackPlaybackParams: Boolean,
            enableOffload: Boolean
    ): z_2 {
        return z_2(
                f_2.c(context),
                this,
                enableFloatOutput,
                enableAudioTrackPlaybackParams,
                if (enableOffload) 1 else 0
        )
    }

    /**
     * a, d and f return their argument unchanged; e always returns 0.
     */
    override fun a(playoutDuration: Long): Long = playoutDuration

    override fun d(playbackParameters: q1_2): q1_2 = playbackParameters

    override fun e(): Long = 0

    override fun f(skipSilenceEnabled: Boolean): Boolean = skipSilenceEnabled
}
