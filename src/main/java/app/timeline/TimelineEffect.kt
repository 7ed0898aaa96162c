/*
 * Describes an effect placed on a timeline: its played Uri, start offsets in source and timeline,
 * duration, volume, fade and optional equalizer.
 */
package app.timeline

import android.net.Uri
import android.os.ParcelUuid
import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.core.effects.FadeEffect

interface TimelineEffect {
    val uuid: ParcelUuid

    val playUri: Uri

    val startOnSourceMs: Long

    val startOnTimelineMs: Long

    val effectDurationMs: Long

    val normalSpeedEffectDurationMs: Long

    val volume: Float

    val fadeEffect: FadeEffect

    val equalizerEffect: EqualizerEffect?
}
