package com.fenriro.sdk.playback.internal.avplayer.audio

import app.media2.Rational

/**
 * All times are Rational seconds, which keeps them exact fractions.
 */
internal data class SingleAudioParams(
    val sourceStartSec: Rational,
    val playStartSec: Rational,
    val sourceEndSec: Rational,
    val timelineNormalStartSec: Rational,
    val timelineStartSec: Rational,
    val timelineEndSec: Rational,
    val volume: Float,
    val isSpeedAffected: Boolean
)
