/*
 * Value holder for one audio source: source position and range, timeline offset and range, volume
 * and speed flag.
 */
package com.fenriro.sdk.playback.internal.avplayer.audio

import app.media2.Rational

internal data class SingleAudioParams(
    val sourcePos: Rational,
    val sourceStart: Rational,
    val sourceEnd: Rational,
    val timelineOffset: Rational,
    val timelineStart: Rational,
    val timelineEnd: Rational,
    val volume: Float,
    val speedAffected: Boolean
)
