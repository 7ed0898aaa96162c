package app.export

import android.net.Uri
import android.os.ParcelUuid
import app.timeline.TimelineEffect
import com.fenriro.sdk.core.effects.m_2
import com.fenriro.sdk.core.effects.n_2

data class ExportAudioSource(
    override val uuid: ParcelUuid,
    val sourceUri: Uri,
    override val startOnSourceMs: Long,
    override val effectDurationMs: Long,
    override val startOnTimelineMs: Long,
    override val normalSpeedEffectDurationMs: Long,
    override val volume: Float,
    override val fadeEffect: n_2,
) : TimelineEffect {

    /**
     * Not a constructor property, so it is left out of equals, hashCode and copy.
     */
    override var equalizerEffect: m_2? = null

    /**
     * Playback reads straight from the source URI.
     */
    override val playUri: Uri
        get() = sourceUri
}
