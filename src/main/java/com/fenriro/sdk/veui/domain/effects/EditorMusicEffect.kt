/*
 * Describes one music track on the editor timeline as an immutable value: its position on the
 * source and timeline, playback settings, optional equalizer, fade, and source details such as
 * title, artist and waveform samples.
 */
package com.fenriro.sdk.veui.domain.effects

import android.net.Uri
import android.os.ParcelUuid
import androidx.annotation.Keep
import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.core.effects.FadeEffect
import app.media2.AudioSamples
import effects.music.MusicTimelineItem
import app.timeline.TimelineEffect

@Keep
data class EditorMusicEffect(
    override val uuid: ParcelUuid,
    val sourceUri: Uri,
    override val effectDurationMs: Long,
    override val startOnSourceMs: Long,
    override val startOnTimelineMs: Long,
    override val volume: Float,
    override val timelineIndex: Int,
    override val playUri: Uri,
    override val normalSpeedEffectDurationMs: Long,
    override val equalizerEffect: EqualizerEffect?,
    override val fadeEffect: FadeEffect,
    val sourceTitle: String,
    val sourceDurationMs: Long,
    val waveData: AudioSamples?,
    val type: MusicEffectType,
    val sourceArtist: String? = null,
    // Falls back to the source the effect was created from
    val initialUri: Uri = sourceUri
) : TimelineEffect, MusicTimelineItem
