/*
 * Pairs one audio formatter with its start and end seconds.
 */
package com.fenriro.sdk.ve.media

import app.media2.Rational

internal data class FormatterData(
    val startSec: Rational,
    val endSec: Rational,
    val formatter: SingleAudioFormatter
)
