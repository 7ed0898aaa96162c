/*
 * Holds a start, end and adjusted start time, each as a Rational.
 */
package com.fenriro.sdk.ve.media

import app.media2.Rational

internal data class SingleAudioParams(
    val startSec: Rational,
    val endSec: Rational,
    val adjustedStartSec: Rational
)
