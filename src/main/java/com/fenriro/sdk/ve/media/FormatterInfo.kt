/*
 * Describes a formatter by clip uuid, start and end seconds, and filter graph.
 */
package com.fenriro.sdk.ve.media

import android.os.ParcelUuid
import app.media2.Rational

internal data class FormatterInfo(
    val uuid: ParcelUuid,
    val startSec: Rational,
    val endSec: Rational,
    val filterGraph: String
)
