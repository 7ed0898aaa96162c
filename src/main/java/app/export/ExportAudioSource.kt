/*
 * Gives the export mixer a TimelineEffect that plays straight from a source Uri, with timing,
 * volume and fade fixed at construction.
 */
package app.export

import android.net.Uri
import android.os.ParcelUuid
import app.timeline.TimelineEffect
import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.core.effects.FadeEffect

data class ExportAudioSource(
    override val uuid: ParcelUuid,
    val sourceUri: Uri,
    override val startOnSourceMs: Long,
    override val effectDurationMs: Long,
    override val startOnTimelineMs: Long,
    override val normalSpeedEffectDurationMs: Long,
    override val volume: Float,
    override val fadeEffect: FadeEffect,
) : TimelineEffect {

    /**
     * The equalizer starts unset and may be assigned later.
     */
    override var equalizerEffect: EqualizerEffect? = null

    override val playUri: Uri
        get() = sourceUri
}
